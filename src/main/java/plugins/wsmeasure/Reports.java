/*
 * Builds the plugin's energy reports as in-memory PDF and CSV files and mails them. Each report
 * method reads totals and per-period series from user views, formats them with energyFormatter and
 * costFormatter, and lays them out on A4 pages through the private draw helpers. Those helpers all
 * write into the PDPageContentStream that addPage opens; the calling report closes it before the
 * next page. init must run first, because it loads the ptxt text table and the version folder that
 * every label and image depends on. emailReporter chooses reports from user variables, collects
 * them as parallel name and byte lists, and hands them to sendMail, which picks SMTP servers and
 * sends one message per recipient.
 */
package plugins.wsmeasure;

import com.raldabex.Configuration;
import com.raldabex.Graphics;
import com.raldabex.RaldabexFile;

import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDPixelMap;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObjectImage;

/**
 * All members are static, so the fields below are shared by every caller in the process, and every
 * report method relies on init having filled them first.
 */
public class Reports {
    /**
     * Standard Type 1 Helvetica draws every string; drawText also measures text widths with it to
     * centre and right-align labels, so changing it changes all alignment maths.
     */
    private static PDFont font = PDType1Font.HELVETICA;
    /**
     * Label table filled by init and read through getProperty for every heading, month name and
     * commodity name. It stays null until init succeeds, and a null table makes each report method
     * throw inside its try block and return null.
     */
    private static java.util.Properties ptxt = null;
    private static String language = null;
    /**
     * Resource folder name under plugins/wsmeasure/resources/pdf. init reads the language file
     * from it, and drawImage reads every icon, logo and box picture from it.
     */
    private static String version = null;
    /**
     * Re-entry flag for emailReporter: it is set on entry and cleared at the end, so a call that
     * arrives while a run is in progress returns at once without building or sending anything.
     */
    private static boolean emailReporterSemaphore = false;
    /**
     * Divisor that drawCO2ConsumptionDeltaBox applies to an energy difference to print kilograms
     * of CO2 equivalent. For example, a rise of 9416 Wh prints 5 kg.
     */
    private static final double CO2_TO_WH = 1883.2;
    
    /**
     * Reads the language id and version from user, then loads text_<id>.txt as properties from the
     * versioned resource folder. Ids found in the string "cn gr pl ru" use the English file
     * instead; this is a substring test on that one string, not a list lookup. Any failure, such
     * as a missing file or a read error, leaves ptxt null instead of throwing, so init itself
     * never reports the problem and the reports fail later.
     */
    public static void init() {
        language = user.localeToId();
        version = user.version;
        try {
            ptxt = new java.util.Properties();
            RaldabexFile f = new RaldabexFile("plugins/wsmeasure/resources/pdf/" + version, "text_" + ("cn gr pl ru".contains(language) ? "en" : language) + ".txt");
            ByteArrayInputStream bis = new ByteArrayInputStream(f.getBytes());
            ptxt.load(bis);
            bis.close();
        } catch (Exception e) {
            ptxt = null;
        }
    }
    
    /**
     * Builds the yearly summary PDF and returns its bytes, or logs and returns null if anything
     * throws. Page order: an overview with a cost pie and two comparison tables; then two pages
     * each for electricity, gas and water, only for a commodity with energy above zero this or
     * last year; and last the electrical loads page. Each page's stream is opened by addPage and
     * closed before the next page, and the document is saved only after the last close.
     */
    public static byte[] annualReportPDF(int year) {
        PDDocument document = null;
        PDPageContentStream content = null;
        Hashtable<Integer,String> loadnames = new Hashtable<Integer,String>();
        Hashtable<String,String> energyData = null;
        Hashtable<String,String> gasData = null;
        Hashtable<String,String> waterData = null;
        Hashtable<String,String> partialData = null;
        // Cell grids reused from page to page, named by shape (rows then columns): a 1x1 heading,
        // a 1x2 value and cost pair, the 5x3 overview table, and the 14x3 month table with two
        // header rows and twelve months. Cells left null are skipped by drawMatrix.
        String t11[][] = new String[1][1];
        String t12[][] = new String[1][2];
        String t53[][] = new String[5][3];
        String t143[][] = new String[14][3];
        // Page number printed in each footer; every addPage call post-increments it, so the first
        // page is 1 and skipped sections leave no gaps.
        int page = 1;

        try {
            double m3ToWh = 0;
            // Gas conversion factor from the user variable gaskwhm3!. A missing or non-numeric
            // value leaves 0, and energyFormatterGas then prints m3 only while the gas CO2 box
            // receives zeros.
            try { m3ToWh = Double.parseDouble(user.varGet("gaskwhm3!")); } catch (Exception e) {}
            // Maps each load id to its stored name for labelling the loads page. Ids missing from
            // the table give null to DataProcessor.filterLoadNames.
            PreparedStatement pstmt = user.databaseConnection.prepareStatement("select loadid, name from loads");
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                loadnames.put(rs.getInt(1), rs.getString(2));
            }
            rs.close();
            pstmt.close();
            // Currency text added to the per-month cost figures, so costFormatter can split it off
            // again at the first space and print it after the prefix.
            String energycurrency = user.varGet("energycurrency!");
        
            Calendar cal = Calendar.getInstance();
            // today is formatted while cal still holds the current time. The fields set afterwards
            // move cal to the end of the report period, so this line must come before them.
            String today = (new SimpleDateFormat("yyyy-MM-dd")).format(new Date(cal.getTimeInMillis()));
            // Moves cal to the last millisecond of the chosen year. December always has 31 days,
            // so the day-1-then-maximum step changes nothing here; the same sequence matters in
            // the monthly reports.
            cal.set(Calendar.MONTH, 11);
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);
            // t is the period's final instant. Every view below is asked for it, and the views
            // derive the this-year and last-year figures from it.
            long t = cal.getTimeInMillis();
            
            // Each view returns a string map. The keys read below give this-year and last-year
            // totals, cost values written as a number, a space and a currency, and delimited comma
            // lists that are parsed further down.
            energyData = user.energyTotalView(t);
            gasData = user.gasTotalView(t);
            waterData = user.waterTotalView(t);
            
            document = new PDDocument();
            // Document name used in the title box and in every page footer: the yearlyreport
            // label, the year, and today's date in parentheses.
            String docname = ptxt.getProperty("yearlyreport") + " - " + year + " (" + today + ")";
            content = addPage(document, docname, page++);
            
            drawTitle(document, content, docname);
            
            drawImage(document, content, "icongrand.png", 0, 760, 20, 18);
            drawText(document, content, ptxt.getProperty("overall"), 14, 20f, 764f, 0, false);
            
            // Costs arrive as "number currency", and the text before the first space feeds the
            // pie, e.g. "12.5 EUR" gives 12.5. A value without a space makes indexOf return -1,
            // substring throws, and the whole report ends as null.
            String s = energyData.get("thisyeartotalcost");
            double ce = Double.parseDouble(s.substring(0, s.indexOf(' ')));
            s = gasData.get("thisyeartotalcost");
            double cg = Double.parseDouble(s.substring(0, s.indexOf(' ')));
            s = waterData.get("thisyeartotalcost");
            double cw = Double.parseDouble(s.substring(0, s.indexOf(' ')));
            // The pie draws nothing at all when all three costs are zero, leaving only the tables
            // on the first page.
            drawEnergyPie(document, content, 200, 500, 200, 200, ce, cg, cw);
            
            // Row 0 carries only the period heading in the middle column, row 1 the column
            // headings, and rows 2 to 4 one commodity each with its name in the first column.
            t53[0][1] = ptxt.getProperty("thisyear");
            t53[1][0] = ptxt.getProperty("quantity");
            t53[1][1] = ptxt.getProperty("value");
            t53[1][2] = ptxt.getProperty("cost");
            t53[2][0] = ptxt.getProperty("electricity");
            t53[2][1] = energyFormatter(Double.parseDouble(energyData.get("thisyeartotalenergy")), 2, "Wh");
            t53[2][2] = costFormatter(energyData.get("thisyeartotalcost"), 2);
            t53[3][0] = ptxt.getProperty("gas");
            // Gas and water totals are divided by 1000 to give the figure shown as m3. Gas also
            // shows the Wh equivalent when m3ToWh is non-zero, with one decimal instead of two.
            t53[3][1] = energyFormatterGas(Double.parseDouble(gasData.get("thisyeartotalenergy"))/1000, 1, m3ToWh);
            t53[3][2] = costFormatter(gasData.get("thisyeartotalcost"), 2);
            t53[4][0] = ptxt.getProperty("water");
            t53[4][1] = energyFormatter(Double.parseDouble(waterData.get("thisyeartotalenergy"))/1000, 2, "m3");
            t53[4][2] = costFormatter(waterData.get("thisyeartotalcost"), 2);
            // A table 400 wide and 80 high gives five rows of 16 points each. Its two header rows
            // are shaded and their text is drawn in white.
            drawMatrix(document, content, 100, 300, 400, 80, t53, null, 2, 0);
            
            // The same grid is reused for last year. Commodity names and column headings stay from
            // the first fill; only the period label and the value cells are overwritten before the
            // table is drawn 100 points lower.
            t53[0][1] = ptxt.getProperty("lastyear");
            t53[2][1] = energyFormatter(Double.parseDouble(energyData.get("lastyeartotalenergy")), 2, "Wh");
            t53[2][2] = costFormatter(energyData.get("lastyeartotalcost"), 2);
            t53[3][1] = energyFormatterGas(Double.parseDouble(gasData.get("lastyeartotalenergy"))/1000, 1, m3ToWh);
            t53[3][2] = costFormatter(gasData.get("lastyeartotalcost"), 2);
            t53[4][1] = energyFormatter(Double.parseDouble(waterData.get("lastyeartotalenergy"))/1000, 2, "m3");
            t53[4][2] = costFormatter(waterData.get("lastyeartotalcost"), 2);
            drawMatrix(document, content, 100, 200, 400, 80, t53, null, 2, 0);
            
            // The first page's stream is closed here because the next section opens a new page,
            // and PDFBox content streams have to be closed before the document is saved.
            content.close();
            
            /*
             * Electricity
             */
            if (Double.parseDouble(energyData.get("thisyeartotalenergy")) > 0 || Double.parseDouble(energyData.get("lastyeartotalenergy")) > 0) {
                // Electricity pages are added only if this or last year has energy above zero.
                // With both zero the two pages and their page numbers are skipped.
                content = addPage(document, docname, page++);
        
                // The cost strings keep their currency suffix, because costFormatter and the delta
                // box each split it off themselves.
                String thisyeartotalcost = energyData.get("thisyeartotalcost");
                String lastyeartotalcost = energyData.get("lastyeartotalcost");
                double thisyeartotalenergy = Double.parseDouble(energyData.get("thisyeartotalenergy"));
                double lastyeartotalenergy = Double.parseDouble(energyData.get("lastyeartotalenergy"));
                
                drawImage(document, content, "iconload-2.png", 0, 760, 20, 18);
                drawText(document, content, ptxt.getProperty("electricity"), 14, 20f, 764f, 0, false);
                
                // Headings and values sit in two columns, this year at x 20 and last year at x
                // 320. Each is a one-row table 20 high; the heading row is shaded and the value
                // row is not.
                t11[0][0] = ptxt.getProperty("thisyear");
                drawMatrix(document, content, 20, 720, 250, 20, t11, null, 1, 0);
                t12[0][0] = energyFormatter(thisyeartotalenergy, 2, "Wh");
                t12[0][1] = costFormatter(thisyeartotalcost, 2);
                drawMatrix(document, content, 20, 700, 250, 20, t12, null, 0, 0);
                t11[0][0] = ptxt.getProperty("lastyear");
                drawMatrix(document, content, 320, 720, 250, 20, t11, null, 1, 0);
                t12[0][0] = energyFormatter(lastyeartotalenergy, 2, "Wh");
                t12[0][1] = costFormatter(lastyeartotalcost, 2);
                drawMatrix(document, content, 320, 700, 250, 20, t12, null, 0, 0);

                double[] v1 = {thisyeartotalenergy, lastyeartotalenergy};
                String[] x1 = {ptxt.getProperty("thisyear"), ptxt.getProperty("lastyear")};
                // One RGB triple per bar, as comma-separated text that drawBarChart splits and
                // parses. The first colour marks the current period and the second the previous
                // one.
                String[] c1 = {"199,77,49", "219,189,187"};
                drawBarChart(document, content, 20, 300, 550, 250, v1, c1, x1, null, "Wh", false);
                
                drawText(document, content, ptxt.getProperty("yearlyreport") + " " + ptxt.getProperty("electricity"), 10, 298, 280, 1, false);

                // The delta boxes compare the two periods: the cost change as a percentage and an
                // amount, and the energy difference turned into kg of CO2.
                drawEnergyConsumptionDeltaBox(document, content, 90, 160, thisyeartotalcost, lastyeartotalcost);
                drawCO2ConsumptionDeltaBox(document, content, 320, 160, thisyeartotalenergy, lastyeartotalenergy);
                
                content.close();

                content = addPage(document, docname, page++);

                drawImage(document, content, "iconload-2.png", 0, 760, 20, 18);
                drawText(document, content, ptxt.getProperty("electricity") + " - " + ptxt.getProperty("trend"), 14, 20f, 764f, 0, false);
            
                // Per-month series from the meter view for the -2, -2 pair used by this section;
                // the gas section asks for -4 and the water section for -3.
                partialData = user.meterPartialView(t, -2, -2);
                
                String thisyear = partialData.get("thisyear");
                // Drops the first and last character, the outer delimiters, and splits on commas.
                // The loop below needs at least twelve entries in each list, or it throws and the
                // report becomes null.
                String[] thisyeardata = thisyear.substring(1, thisyear.length()-1).split(",");
                String thisyearcost = partialData.get("thisyearcost");
                String[] thisyearcostdata = thisyearcost.substring(1, thisyearcost.length()-1).split(",");

                double[] v2 = new double[12];
                double[] c2 = new double[12];
                String[] x2 = new String[12];
                t143[0][1] = ptxt.getProperty("thisyear");
                t143[1][0] = ptxt.getProperty("month");
                t143[1][1] = ptxt.getProperty("value");
                t143[1][2] = ptxt.getProperty("cost");
                // Each month fills one bar, one short x label and one table row. The month's cost
                // is divided by 1,000,000 and given the currency, e.g. 2500000 becomes "2.5 EUR"
                // when costFormatter runs.
                for (int i = 0; i < 12; i++) {
                    v2[i] = Double.parseDouble(thisyeardata[i]);
                    c2[i] = Double.parseDouble(thisyearcostdata[i]);
                    x2[i] = ptxt.getProperty("month_short_" + (i+1));
                    t143[i+2][0] = ptxt.getProperty("month_" + (i+1));
                    t143[i+2][1] = energyFormatter(v2[i], 2, "Wh");
                    t143[i+2][2] = costFormatter(((c2[i]/1000000)) + " " + energycurrency, 2);
                }
                // Twelve bars share 470 points of plotting width (550 minus the 80-point label
                // margin), about 39 points per month.
                drawBarChart(document, content, 20, 500, 550, 200, v2, null, x2, null, "Wh", false);
                
                // Fourteen rows in 250 points make rows of about 17.9 points; the first two rows
                // are the headers.
                drawMatrix(document, content, 100, 150, 400, 250, t143, null, 2, 0);
                
                content.close();
            }
            
            /*
             * Gas
             */
            if (Double.parseDouble(gasData.get("thisyeartotalenergy")) > 0 || Double.parseDouble(gasData.get("lastyeartotalenergy")) > 0) {
                // Gas pages repeat the electricity layout, but quantities are divided by 1000 to
                // m3 and show their Wh equivalent when a conversion factor is set.
                content = addPage(document, docname, page++);
        
                String thisyeartotalcost = gasData.get("thisyeartotalcost");
                String lastyeartotalcost = gasData.get("lastyeartotalcost");
                double thisyeartotalenergy = Double.parseDouble(gasData.get("thisyeartotalenergy"));
                double lastyeartotalenergy = Double.parseDouble(gasData.get("lastyeartotalenergy"));
                
                drawImage(document, content, "iconload-4.png", 0, 760, 20, 18);
                drawText(document, content, ptxt.getProperty("gas"), 14, 20f, 764f, 0, false);
                
                t11[0][0] = ptxt.getProperty("thisyear");
                drawMatrix(document, content, 20, 720, 250, 20, t11, null, 1, 0);
                t11[0][0] = ptxt.getProperty("lastyear");
                drawMatrix(document, content, 320, 720, 250, 20, t11, null, 1, 0);
                t12[0][0] = energyFormatterGas(thisyeartotalenergy/1000, 1, m3ToWh);
                t12[0][1] = costFormatter(thisyeartotalcost, 2);
                drawMatrix(document, content, 20, 700, 250, 20, t12, null, 0, 0);
                t12[0][0] = energyFormatterGas(lastyeartotalenergy/1000, 1, m3ToWh);
                t12[0][1] = costFormatter(lastyeartotalcost, 2);
                drawMatrix(document, content, 320, 700, 250, 20, t12, null, 0, 0);

                // The bars use the m3 figures, so the chart's tick labels are also in m3.
                double[] v1 = {thisyeartotalenergy/1000, lastyeartotalenergy/1000};
                String[] x1 = {ptxt.getProperty("thisyear"), ptxt.getProperty("lastyear")};
                String[] c1 = {"199,77,49", "219,189,187"};
                drawBarChart(document, content, 20, 300, 550, 250, v1, c1, x1, null, "m3", false);
                
                drawText(document, content, ptxt.getProperty("yearlyreport") + " " + ptxt.getProperty("gas"), 10, 298, 280, 1, false);

                drawEnergyConsumptionDeltaBox(document, content, 90, 160, thisyeartotalcost, lastyeartotalcost);
                // For CO2, the gas litres are converted with m3ToWh and divided by 1000 to Wh.
                // With m3ToWh at 0 both inputs are 0 and the box prints 0 kg.
                drawCO2ConsumptionDeltaBox(document, content, 320, 160, thisyeartotalenergy*m3ToWh/1000, lastyeartotalenergy*m3ToWh/1000);
                
                content.close();

                content = addPage(document, docname, page++);

                drawImage(document, content, "iconload-4.png", 0, 760, 20, 18);
                drawText(document, content, ptxt.getProperty("gas") + " - " + ptxt.getProperty("trend"), 14, 20f, 764f, 0, false);
            
                // Gas month series; each value is divided by 1000 to m3 in the loop below.
                partialData = user.meterPartialView(t, -4, -4);
                
                String thisyear = partialData.get("thisyear");
                String[] thisyeardata = thisyear.substring(1, thisyear.length()-1).split(",");
                String thisyearcost = partialData.get("thisyearcost");
                String[] thisyearcostdata = thisyearcost.substring(1, thisyearcost.length()-1).split(",");

                double[] v2 = new double[12];
                double[] c2 = new double[12];
                String[] x2 = new String[12];
                t143[0][1] = ptxt.getProperty("thisyear");
                t143[1][0] = ptxt.getProperty("month");
                t143[1][1] = ptxt.getProperty("value");
                t143[1][2] = ptxt.getProperty("cost");
                for (int i = 0; i < 12; i++) {
                    v2[i] = Double.parseDouble(thisyeardata[i])/1000;
                    c2[i] = Double.parseDouble(thisyearcostdata[i]);
                    x2[i] = ptxt.getProperty("month_short_" + (i+1));
                    t143[i+2][0] = ptxt.getProperty("month_" + (i+1));
                    // With no conversion factor the row shows m3 with two decimals. Otherwise it
                    // shows m3 with one decimal followed by the Wh equivalent, e.g. 12.5 m3 and a
                    // factor of 10000 give "12.5 m3 - 125 kWh".
                    t143[i+2][1] = (m3ToWh == 0) ? energyFormatter(v2[i], 2, "m3") : energyFormatter(v2[i], 1, "m3")+" - "+energyFormatter(v2[i]*m3ToWh, 1, "Wh");
                    t143[i+2][2] = costFormatter(((c2[i]/1000000)) + " " + energycurrency, 2);
                }
                drawBarChart(document, content, 20, 500, 550, 200, v2, null, x2, null, "m3", false);
                
                drawMatrix(document, content, 100, 150, 400, 250, t143, null, 2, 0);
                
                content.close();
            }
            
            /*
             * Water
             */
            if (Double.parseDouble(waterData.get("thisyeartotalenergy")) > 0 || Double.parseDouble(waterData.get("lastyeartotalenergy")) > 0) {
                // Water pages follow the same layout, but they have no CO2 box, so their single
                // delta box is centred at x 200 instead of 90.
                content = addPage(document, docname, page++);
        
                String thisyeartotalcost = waterData.get("thisyeartotalcost");
                String lastyeartotalcost = waterData.get("lastyeartotalcost");
                double thisyeartotalenergy = Double.parseDouble(waterData.get("thisyeartotalenergy"));
                double lastyeartotalenergy = Double.parseDouble(waterData.get("lastyeartotalenergy"));
                
                drawImage(document, content, "iconload-3.png", 0, 760, 20, 18);
                drawText(document, content, ptxt.getProperty("water"), 14, 20f, 764f, 0, false);

                t11[0][0] = ptxt.getProperty("thisyear");
                drawMatrix(document, content, 20, 720, 250, 20, t11, null, 1, 0);
                t12[0][0] = energyFormatter(thisyeartotalenergy/1000, 2, "m3");
                t12[0][1] = costFormatter(thisyeartotalcost, 2);
                drawMatrix(document, content, 20, 700, 250, 20, t12, null, 0, 0);
                t11[0][0] = ptxt.getProperty("lastyear");
                drawMatrix(document, content, 320, 720, 250, 20, t11, null, 1, 0);
                t12[0][0] = energyFormatter(lastyeartotalenergy/1000, 2, "m3");
                t12[0][1] = costFormatter(lastyeartotalcost, 2);
                drawMatrix(document, content, 320, 700, 250, 20, t12, null, 0, 0);

                double[] v1 = {thisyeartotalenergy/1000, lastyeartotalenergy/1000};
                String[] x1 = {ptxt.getProperty("thisyear"), ptxt.getProperty("lastyear")};
                String[] c1 = {"199,77,49", "219,189,187"};
                drawBarChart(document, content, 20, 300, 550, 250, v1, c1, x1, null, "m3", false);
                
                drawText(document, content, ptxt.getProperty("yearlyreport") + " " + ptxt.getProperty("water"), 10, 298, 280, 1, false);

                drawEnergyConsumptionDeltaBox(document, content, 200, 160, thisyeartotalcost, lastyeartotalcost);
                
                content.close();

                content = addPage(document, docname, page++);

                drawImage(document, content, "iconload-3.png", 0, 760, 20, 18);
                drawText(document, content, ptxt.getProperty("water") + " - " + ptxt.getProperty("trend"), 14, 20f, 764f, 0, false);
            
                // Water month series read through the -3 pair, divided by 1000 to m3 like gas.
                partialData = user.meterPartialView(t, -3, -3);
                
                String thisyear = partialData.get("thisyear");
                String[] thisyeardata = thisyear.substring(1, thisyear.length()-1).split(",");
                String thisyearcost = partialData.get("thisyearcost");
                String[] thisyearcostdata = thisyearcost.substring(1, thisyearcost.length()-1).split(",");

                double[] v2 = new double[12];
                double[] c2 = new double[12];
                String[] x2 = new String[12];
                t143[0][1] = ptxt.getProperty("thisyear");
                t143[1][0] = ptxt.getProperty("month");
                t143[1][1] = ptxt.getProperty("value");
                t143[1][2] = ptxt.getProperty("cost");
                for (int i = 0; i < 12; i++) {
                    v2[i] = Double.parseDouble(thisyeardata[i])/1000;
                    c2[i] = Double.parseDouble(thisyearcostdata[i]);
                    x2[i] = ptxt.getProperty("month_short_" + (i+1));
                    t143[i+2][0] = ptxt.getProperty("month_" + (i+1));
                    t143[i+2][1] = energyFormatter(v2[i], 2, "m3");
                    t143[i+2][2] = costFormatter(((c2[i]/1000000)) + " " + energycurrency, 2);
                }
                drawBarChart(document, content, 20, 500, 550, 200, v2, null, x2, null, "m3", false);
                
                drawMatrix(document, content, 100, 150, 400, 250, t143, null, 2, 0);
                
                content.close();
            }
            
            /*
             * Loads
             */
            content = addPage(document, docname, page++);

            // The loads page is always added, even when no electricity pages were. If the list
            // ends at its first record, it shows an empty chart and a header-only table.
            drawImage(document, content, "iconpartial.png", 0, 760, 20, 18);
            drawText(document, content, ptxt.getProperty("electricity") + " " + ptxt.getProperty("loads"), 14, 20f, 764f, 0, false);
            
            // After the outer delimiters are removed, the year entry is a flat list with five
            // fields per load. Field 0 holds the id after one leading character, field 1 the
            // energy and field 3 the cost; fields 2 and 4 are not read.
            String yearloads = energyData.get("year");
            String[] sa = yearloads.substring(1, yearloads.length()-1).split(",");
            double[] loaddata = new double[sa.length/5];
            double[] loadcost = new double[sa.length/5];
            String[] loadname = new String[sa.length/5];
            int loadsnumber = 0;
            for (int i = 0; i < loaddata.length; i++) {
                // A load id of -2 ends the list, and loadsnumber counts the records before it. Id
                // -1 is labelled with the others text instead of a stored name.
                int loadid = Integer.parseInt(sa[i*5].substring(1));
                if (loadid == -2) break;
                loadsnumber = i + 1;
                loadname[i] = loadid == -1 ? ptxt.getProperty("others") : DataProcessor.filterLoadNames(loadnames.get(loadid), true);
                loaddata[i] = Double.parseDouble(sa[i*5+1]);
                loadcost[i] = Double.parseDouble(sa[i*5+3]);
            }
            // Copies the valid records into arrays sized exactly to loadsnumber, because
            // drawBarChart gives one slot per array element and would otherwise draw empty
            // trailing slots.
            double[] v3 = new double[loadsnumber];
            double[] c3 = new double[loadsnumber];
            String[] x3 = new String[loadsnumber];
            String tx3[][] = new String[loadsnumber + 2][3];
            tx3[0][1] = ptxt.getProperty("thisyear");
            tx3[1][0] = ptxt.getProperty("loads");
            tx3[1][1] = ptxt.getProperty("value");
            tx3[1][2] = ptxt.getProperty("cost");
            for (int i = 0; i < loadsnumber; i++) {
                v3[i] = loaddata[i];
                c3[i] = loadcost[i];
                x3[i] = loadname[i];
                tx3[i+2][0] = loadname[i];
                tx3[i+2][1] = energyFormatter(v3[i], 2, "Wh");
                tx3[i+2][2] = costFormatter(((c3[i]/1000000)) + " " + energycurrency, 2);
            }
            // alternatexlabels lifts every second load name by 10 points, staggering the names of
            // neighbouring bars.
            drawBarChart(document, content, 20, 500, 550, 200, v3, null, x3, null, "Wh", true);
                
            // Rows are 18 points each and the table's top edge stays at y 400 while it grows
            // downward. For example, 5 loads give a 126-point table starting at y 274.
            drawMatrix(document, content, 100, 400-((loadsnumber+2)*18), 400, (loadsnumber+2)*18, tx3, null, 2, 0);
            
            content.close();
        
            // Saving into memory happens only after every stream has been closed. The finally
            // block closes the document on success and on failure alike.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            document.save(bos);
            return bos.toByteArray();
        } catch (Exception e) {
            user.errorLog("annualReport Exception: " + e);
            e.printStackTrace();
            return null;
        } finally {
            if (document != null) try { document.close(); } catch (Exception e) {}
        }
    }
    
    /**
     * Monthly counterpart of the yearly PDF, with the same page order. It compares this and last
     * month, puts 31 day slots on each trend page, and trims the day tables to the month's real
     * length.
     */
    public static byte[] montlyReportPDF(int year, int month) {
        PDDocument document = null;
        PDPageContentStream content = null;
        Hashtable<Integer,String> loadnames = new Hashtable<Integer,String>();
        Hashtable<String,String> energyData = null;
        Hashtable<String,String> gasData = null;
        Hashtable<String,String> waterData = null;
        Hashtable<String,String> partialData = null;
        String t11[][] = new String[1][1];
        String t12[][] = new String[1][2];
        String t53[][] = new String[5][3];
        // 33 rows: two header rows plus 31 days. drawMatrix is told to show only lastDayOfMonth +
        // 2 of them.
        String t333[][] = new String[33][3];
        int page = 1;

        try {
            double m3ToWh = 0;
            try { m3ToWh = Double.parseDouble(user.varGet("gaskwhm3!")); } catch (Exception e) {}
            PreparedStatement pstmt = user.databaseConnection.prepareStatement("select loadid, name from loads");
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                loadnames.put(rs.getInt(1), rs.getString(2));
            }
            rs.close();
            pstmt.close();
            String energycurrency = user.varGet("energycurrency!");
        
            Calendar cal = Calendar.getInstance();
            String today = (new SimpleDateFormat("yyyy-MM-dd")).format(new Date(cal.getTimeInMillis()));
            cal.set(Calendar.MONTH, month - 1);
            cal.set(Calendar.YEAR, year);
            // Day 1 is set before getActualMaximum so the length is computed for the target month.
            // Left at today's day, say 31, a February target would roll into March and the maximum
            // would come back as 31.
            cal.set(Calendar.DAY_OF_MONTH, 1);
            // Kept to trim the day tables, e.g. 29 for a leap-year February and 30 for April.
            int lastDayOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            cal.set(Calendar.DAY_OF_MONTH, lastDayOfMonth);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);
            long t = cal.getTimeInMillis();

            energyData = user.energyTotalView(t);
            gasData = user.gasTotalView(t);
            waterData = user.waterTotalView(t);
            
            document = new PDDocument();
            // Month names come from the month_1 to month_12 keys, so month must be 1 to 12. Any
            // other value finds no text and the title shows null in its place.
            String docname = ptxt.getProperty("monthlyreport") + " - " + ptxt.getProperty("month_"+month) + " " + year + " (" + today + ")";
            content = addPage(document, docname, page++);
            
            drawTitle(document, content, docname);
            
            drawImage(document, content, "icongrand.png", 0, 760, 20, 18);
            drawText(document, content, ptxt.getProperty("overall"), 14, 20f, 764f, 0, false);
            
            // Monthly costs feed the pie, parsed the same way as the yearly ones: the number
            // before the first space.
            String s = energyData.get("thismonthtotalcost");
            double ce = Double.parseDouble(s.substring(0, s.indexOf(' ')));
            s = gasData.get("thismonthtotalcost");
            double cg = Double.parseDouble(s.substring(0, s.indexOf(' ')));
            s = waterData.get("thismonthtotalcost");
            double cw = Double.parseDouble(s.substring(0, s.indexOf(' ')));
            drawEnergyPie(document, content, 200, 500, 200, 200, ce, cg, cw);
            
            t53[0][1] = ptxt.getProperty("thismonth");
            t53[1][0] = ptxt.getProperty("quantity");
            t53[1][1] = ptxt.getProperty("value");
            t53[1][2] = ptxt.getProperty("cost");
            t53[2][0] = ptxt.getProperty("electricity");
            t53[2][1] = energyFormatter(Double.parseDouble(energyData.get("thismonthtotalenergy")), 2, "Wh");
            t53[2][2] = costFormatter(energyData.get("thismonthtotalcost"), 2);
            t53[3][0] = ptxt.getProperty("gas");
            t53[3][1] = energyFormatterGas(Double.parseDouble(gasData.get("thismonthtotalenergy"))/1000, 1, m3ToWh);
            t53[3][2] = costFormatter(gasData.get("thismonthtotalcost"), 2);
            t53[4][0] = ptxt.getProperty("water");
            t53[4][1] = energyFormatter(Double.parseDouble(waterData.get("thismonthtotalenergy"))/1000, 2, "m3");
            t53[4][2] = costFormatter(waterData.get("thismonthtotalcost"), 2);
            drawMatrix(document, content, 100, 300, 400, 80, t53, null, 2, 0);
            
            t53[0][1] = ptxt.getProperty("lastmonth");
            t53[2][1] = energyFormatter(Double.parseDouble(energyData.get("lastmonthtotalenergy")), 2, "Wh");
            t53[2][2] = costFormatter(energyData.get("lastmonthtotalcost"), 2);
            t53[3][1] = energyFormatterGas(Double.parseDouble(gasData.get("lastmonthtotalenergy"))/1000, 1, m3ToWh);
            t53[3][2] = costFormatter(gasData.get("lastmonthtotalcost"), 2);
            t53[4][1] = energyFormatter(Double.parseDouble(waterData.get("lastmonthtotalenergy"))/1000, 2, "m3");
            t53[4][2] = costFormatter(waterData.get("lastmonthtotalcost"), 2);
            drawMatrix(document, content, 100, 200, 400, 80, t53, null, 2, 0);
            
            content.close();
            
            /*
             * Electricity
             */
            if (Double.parseDouble(energyData.get("thismonthtotalenergy")) > 0 || Double.parseDouble(energyData.get("lastmonthtotalenergy")) > 0) {
                // Electricity pages need this or last month's energy above zero; otherwise both
                // pages are skipped.
                content = addPage(document, docname, page++);
        
                String thismonthtotalcost = energyData.get("thismonthtotalcost");
                String lastmonthtotalcost = energyData.get("lastmonthtotalcost");
                double thismonthtotalenergy = Double.parseDouble(energyData.get("thismonthtotalenergy"));
                double lastmonthtotalenergy = Double.parseDouble(energyData.get("lastmonthtotalenergy"));
                
                drawImage(document, content, "iconload-2.png", 0, 760, 20, 18);
                drawText(document, content, ptxt.getProperty("electricity"), 14, 20f, 764f, 0, false);
                
                t11[0][0] = ptxt.getProperty("thismonth");
                drawMatrix(document, content, 20, 720, 250, 20, t11, null, 1, 0);
                t12[0][0] = energyFormatter(thismonthtotalenergy, 2, "Wh");
                t12[0][1] = costFormatter(thismonthtotalcost, 2);
                drawMatrix(document, content, 20, 700, 250, 20, t12, null, 0, 0);
                t11[0][0] = ptxt.getProperty("lastmonth");
                drawMatrix(document, content, 320, 720, 250, 20, t11, null, 1, 0);
                t12[0][0] = energyFormatter(lastmonthtotalenergy, 2, "Wh");
                t12[0][1] = costFormatter(lastmonthtotalcost, 2);
                drawMatrix(document, content, 320, 700, 250, 20, t12, null, 0, 0);

                double[] v1 = {thismonthtotalenergy, lastmonthtotalenergy};
                String[] x1 = {ptxt.getProperty("thismonth"), ptxt.getProperty("lastmonth")};
                String[] c1 = {"199,77,49", "219,189,187"};
                drawBarChart(document, content, 20, 300, 550, 250, v1, c1, x1, null, "Wh", false);
                
                drawText(document, content, ptxt.getProperty("monthlyreport") + " " + ptxt.getProperty("electricity"), 10, 298, 280, 1, false);

                drawEnergyConsumptionDeltaBox(document, content, 90, 160, thismonthtotalcost, lastmonthtotalcost);
                drawCO2ConsumptionDeltaBox(document, content, 320, 160, thismonthtotalenergy, lastmonthtotalenergy);
                
                content.close();

                content = addPage(document, docname, page++);
            
                drawImage(document, content, "iconload-2.png", 0, 760, 20, 18);
                drawText(document, content, ptxt.getProperty("electricity") + " - " + ptxt.getProperty("trend"), 14, 20f, 764f, 0, false);
            
                // Daily series: thismonth and thismonthcost must each hold at least 31
                // comma-separated values, or the loop throws.
                partialData = user.meterPartialView(t, -2, -2);
                
                String thismonth = partialData.get("thismonth");
                String[] thismonthdata = thismonth.substring(1, thismonth.length()-1).split(",");
                String thismonthcost = partialData.get("thismonthcost");
                String[] thismonthcostdata = thismonthcost.substring(1, thismonthcost.length()-1).split(",");

                double[] v2 = new double[31];
                double[] c2 = new double[31];
                String[] x2 = new String[31];
                t333[0][1] = ptxt.getProperty("thismonth");
                t333[1][0] = ptxt.getProperty("day");
                t333[1][1] = ptxt.getProperty("value");
                t333[1][2] = ptxt.getProperty("cost");
                // Days are labelled 1 to 31 in every month. Rows past the month's end are filled
                // but not shown in the table, while the chart still shows all 31 slots.
                for (int i = 0; i < 31; i++) {
                    v2[i] = Double.parseDouble(thismonthdata[i]);
                    c2[i] = Double.parseDouble(thismonthcostdata[i]);
                    x2[i] = Integer.toString(i+1);
                    t333[i+2][0] = Integer.toString(i+1);
                    t333[i+2][1] = energyFormatter(v2[i], 2, "Wh");
                    t333[i+2][2] = costFormatter(((c2[i]/1000000)) + " " + energycurrency, 2);
                }
                // 31 bars share 470 points, about 15 points each.
                drawBarChart(document, content, 20, 500, 550, 200, v2, null, x2, null, "Wh", false);
                
                // Passing lastDayOfMonth + 2 as data_rows trims the table, e.g. 30 rows for a
                // 28-day month, each 400 / 30 ≈ 13.3 points high.
                drawMatrix(document, content, 100, 50, 400, 400, t333, lastDayOfMonth+2, 2, 0);
                
                content.close();
            }
            
            /*
             * Gas
             */
            if (Double.parseDouble(gasData.get("thismonthtotalenergy")) > 0 || Double.parseDouble(gasData.get("lastmonthtotalenergy")) > 0) {
                // Gas pages for the month; the daily and total figures are divided by 1000 to m3,
                // as in the yearly report.
                content = addPage(document, docname, page++);
        
                String thismonthtotalcost = gasData.get("thismonthtotalcost");
                String lastmonthtotalcost = gasData.get("lastmonthtotalcost");
                double thismonthtotalenergy = Double.parseDouble(gasData.get("thismonthtotalenergy"));
                double lastmonthtotalenergy = Double.parseDouble(gasData.get("lastmonthtotalenergy"));
                
                drawImage(document, content, "iconload-4.png", 0, 760, 20, 18);
                drawText(document, content, ptxt.getProperty("gas"), 14, 20f, 764f, 0, false);
                
                t11[0][0] = ptxt.getProperty("thismonth");
                drawMatrix(document, content, 20, 720, 250, 20, t11, null, 1, 0);
                t12[0][0] = energyFormatterGas(thismonthtotalenergy/1000, 1, m3ToWh);
                t12[0][1] = costFormatter(thismonthtotalcost, 2);
                drawMatrix(document, content, 20, 700, 250, 20, t12, null, 0, 0);
                t11[0][0] = ptxt.getProperty("lastmonth");
                drawMatrix(document, content, 320, 720, 250, 20, t11, null, 1, 0);
                t12[0][0] = energyFormatterGas(lastmonthtotalenergy/1000, 1, m3ToWh);
                t12[0][1] = costFormatter(lastmonthtotalcost, 2);
                drawMatrix(document, content, 320, 700, 250, 20, t12, null, 0, 0);

                double[] v1 = {thismonthtotalenergy/1000, lastmonthtotalenergy/1000};
                String[] x1 = {ptxt.getProperty("thismonth"), ptxt.getProperty("lastmonth")};
                String[] c1 = {"199,77,49", "219,189,187"};
                drawBarChart(document, content, 20, 300, 550, 250, v1, c1, x1, null, "m3", false);
                
                drawText(document, content, ptxt.getProperty("monthlyreport") + " " + ptxt.getProperty("gas"), 10, 298, 280, 1, false);

                drawEnergyConsumptionDeltaBox(document, content, 90, 160, thismonthtotalcost, lastmonthtotalcost);
                // As in the yearly gas page, the CO2 inputs are the converted quantities divided
                // by 1000 (Wh), so a zero factor gives a 0 kg result.
                drawCO2ConsumptionDeltaBox(document, content, 320, 160, thismonthtotalenergy*m3ToWh/1000, lastmonthtotalenergy*m3ToWh/1000);
                
                content.close();

                content = addPage(document, docname, page++);

                drawImage(document, content, "iconload-4.png", 0, 760, 20, 18);
                drawText(document, content, ptxt.getProperty("gas") + " - " + ptxt.getProperty("trend"), 14, 20f, 764f, 0, false);
            
                partialData = user.meterPartialView(t, -4, -4);
                
                String thismonth = partialData.get("thismonth");
                String[] thismonthdata = thismonth.substring(1, thismonth.length()-1).split(",");
                String thismonthcost = partialData.get("thismonthcost");
                String[] thismonthcostdata = thismonthcost.substring(1, thismonthcost.length()-1).split(",");

                double[] v2 = new double[31];
                double[] c2 = new double[31];
                String[] x2 = new String[31];
                t333[0][1] = ptxt.getProperty("thismonth");
                t333[1][0] = ptxt.getProperty("day");
                t333[1][1] = ptxt.getProperty("value");
                t333[1][2] = ptxt.getProperty("cost");
                for (int i = 0; i < 31; i++) {
                    v2[i] = Double.parseDouble(thismonthdata[i])/1000;
                    c2[i] = Double.parseDouble(thismonthcostdata[i]);
                    x2[i] = Integer.toString(i+1);
                    t333[i+2][0] = Integer.toString(i+1);
                    // Daily gas rows go through energyFormatterGas with one decimal, so the Wh
                    // equivalent appears only when m3ToWh is non-zero.
                    t333[i+2][1] = energyFormatterGas(v2[i], 1, m3ToWh);
                    t333[i+2][2] = costFormatter(((c2[i]/1000000)) + " " + energycurrency, 2);
                }
                drawBarChart(document, content, 20, 500, 550, 200, v2, null, x2, null, "m3", false);
                
                drawMatrix(document, content, 100, 50, 400, 400, t333, lastDayOfMonth+2, 2, 0);
                
                content.close();
            }
            
            /*
             * Water
             */
            if (Double.parseDouble(waterData.get("thismonthtotalenergy")) > 0 || Double.parseDouble(waterData.get("lastmonthtotalenergy")) > 0) {
                // The water section follows the same rules with the -3 series and no CO2 box.
                content = addPage(document, docname, page++);
                
                String thismonthtotalcost = waterData.get("thismonthtotalcost");
                String lastmonthtotalcost = waterData.get("lastmonthtotalcost");
                double thismonthtotalenergy = Double.parseDouble(waterData.get("thismonthtotalenergy"));
                double lastmonthtotalenergy = Double.parseDouble(waterData.get("lastmonthtotalenergy"));
                
                drawImage(document, content, "iconload-3.png", 0, 760, 20, 18);
                drawText(document, content, ptxt.getProperty("water"), 14, 20f, 764f, 0, false);
                
                t11[0][0] = ptxt.getProperty("thismonth");
                drawMatrix(document, content, 20, 720, 250, 20, t11, null, 1, 0);
                t12[0][0] = energyFormatter(thismonthtotalenergy/1000, 2, "m3");
                t12[0][1] = costFormatter(thismonthtotalcost, 2);
                drawMatrix(document, content, 20, 700, 250, 20, t12, null, 0, 0);
                t11[0][0] = ptxt.getProperty("lastmonth");
                drawMatrix(document, content, 320, 720, 250, 20, t11, null, 1, 0);
                t12[0][0] = energyFormatter(lastmonthtotalenergy/1000, 2, "m3");
                t12[0][1] = costFormatter(lastmonthtotalcost, 2);
                drawMatrix(document, content, 320, 700, 250, 20, t12, null, 0, 0);

                double[] v1 = {thismonthtotalenergy/1000, lastmonthtotalenergy/1000};
                String[] x1 = {ptxt.getProperty("thismonth"), ptxt.getProperty("lastmonth")};
                String[] c1 = {"199,77,49", "219,189,187"};
                drawBarChart(document, content, 20, 300, 550, 250, v1, c1, x1, null, "m3", false);
                
                drawText(document, content, ptxt.getProperty("monthlyreport") + " " + ptxt.getProperty("water"), 10, 298, 280, 1, false);

                drawEnergyConsumptionDeltaBox(document, content, 200, 160, thismonthtotalcost, lastmonthtotalcost);
                
                content.close();

                content = addPage(document, docname, page++);

                drawImage(document, content, "iconload-3.png", 0, 760, 20, 18);
                drawText(document, content, ptxt.getProperty("water") + " - " + ptxt.getProperty("trend"), 14, 20f, 764f, 0, false);
            
                partialData = user.meterPartialView(t, -3, -3);
                
                String thismonth = partialData.get("thismonth");
                String[] thismonthdata = thismonth.substring(1, thismonth.length()-1).split(",");
                String thismonthcost = partialData.get("thismonthcost");
                String[] thismonthcostdata = thismonthcost.substring(1, thismonthcost.length()-1).split(",");

                double[] v2 = new double[31];
                double[] c2 = new double[31];
                String[] x2 = new String[31];
                t333[0][1] = ptxt.getProperty("thismonth");
                t333[1][0] = ptxt.getProperty("day");
                t333[1][1] = ptxt.getProperty("value");
                t333[1][2] = ptxt.getProperty("cost");
                for (int i = 0; i < 31; i++) {
                    v2[i] = Double.parseDouble(thismonthdata[i])/1000;
                    c2[i] = Double.parseDouble(thismonthcostdata[i]);
                    x2[i] = Integer.toString(i+1);
                    t333[i+2][0] = Integer.toString(i+1);
                    t333[i+2][1] = energyFormatter(v2[i], 2, "m3");
                    t333[i+2][2] = costFormatter(((c2[i]/1000000)) + " " + energycurrency, 2);
                }
                drawBarChart(document, content, 20, 500, 550, 200, v2, null, x2, null, "m3", false);
                
                drawMatrix(document, content, 100, 50, 400, 400, t333, lastDayOfMonth+2, 2, 0);
                
                content.close();
            }
            
            /*
             * Loads
             */
            content = addPage(document, docname, page++);

            // Loads page for the month. It reads the month list, which has the same five-field
            // record layout and -2 end marker as the yearly list.
            drawImage(document, content, "iconpartial.png", 0, 760, 20, 18);
            drawText(document, content, ptxt.getProperty("electricity") + " " + ptxt.getProperty("loads"), 14, 20f, 764f, 0, false);
            
            String monthloads = energyData.get("month");
            String[] sa = monthloads.substring(1, monthloads.length()-1).split(",");
            double[] loaddata = new double[sa.length/5];
            double[] loadcost = new double[sa.length/5];
            String[] loadname = new String[sa.length/5];
            int loadsnumber = 0;
            for (int i = 0; i < loaddata.length; i++) {
                int loadid = Integer.parseInt(sa[i*5].substring(1));
                if (loadid == -2) break;
                loadsnumber = i + 1;
                loadname[i] = loadid == -1 ? ptxt.getProperty("others") : DataProcessor.filterLoadNames(loadnames.get(loadid), true);
                loaddata[i] = Double.parseDouble(sa[i*5+1]);
                loadcost[i] = Double.parseDouble(sa[i*5+3]);
            }
            double[] v3 = new double[loadsnumber];
            double[] c3 = new double[loadsnumber];
            String[] x3 = new String[loadsnumber];
            String tx3[][] = new String[loadsnumber + 2][3];
            tx3[0][1] = ptxt.getProperty("thismonth");
            tx3[1][0] = ptxt.getProperty("loads");
            tx3[1][1] = ptxt.getProperty("value");
            tx3[1][2] = ptxt.getProperty("cost");
            for (int i = 0; i < loadsnumber; i++) {
                v3[i] = loaddata[i];
                c3[i] = loadcost[i];
                x3[i] = loadname[i];
                tx3[i+2][0] = loadname[i];
                tx3[i+2][1] = energyFormatter(v3[i], 2, "Wh");
                tx3[i+2][2] = costFormatter(((c3[i]/1000000)) + " " + energycurrency, 2);
            }
            drawBarChart(document, content, 20, 500, 550, 200, v3, null, x3, null, "Wh", true);
                
            // Same 18-point row rule as the yearly loads table: the top edge stays at 400 and the
            // table grows down with the number of loads.
            drawMatrix(document, content, 100, 400-((loadsnumber+2)*18), 400, (loadsnumber+2)*18, tx3, null, 2, 0);
            
            content.close();
        
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            document.save(bos);
            return bos.toByteArray();
        } catch (Exception e) {
            user.errorLog("montlyReport Exception: " + e);
            e.printStackTrace();
            return null;
        } finally {
            if (document != null) try { document.close(); } catch (Exception e) {}
        }
    }
    
    /**
     * Builds the detailed yearly PDF for the given sensor ids: one selection-total page, then one
     * page per sensor that returned data. Data for all sensors is fetched first so the totals and
     * the kind of quantity are known before the first page is drawn. Returns null after logging if
     * any step throws.
     */
    public static byte[] annualSensorsReportPDF(int year, int[] sensors) {
        PDDocument document = null;
        PDPageContentStream content = null;
        double thisperiodenergygrandtotal = 0;
        double lastperiodenergygrandtotal = 0;
        double thisperiodcostgrandtotal = 0;
        double lastperiodcostgrandtotal = 0;
        // Besides the states listed on the line, sensorsmix only moves from 0 to a single kind,
        // and to 1 as soon as a second kind appears; once 1, it stays 1.
        int sensorsmix = 0;        //0=not initialized   1=mix of different quantities (costs only)   2=only electricity   3=only water   4=only gas
        Hashtable<Integer,String> loadnames = new Hashtable<Integer,String>();
        // Holds one entry per requested sensor, null included, so index i here always matches
        // sensors[i] in the page loop.
        Vector<Hashtable<String,String>> deviceData = new Vector<Hashtable<String,String>>();
        String t11[][] = new String[1][1];
        String t12[][] = new String[1][2];
        int page = 1;

        try {
            double m3ToWh = 0;
            try { m3ToWh = Double.parseDouble(user.varGet("gaskwhm3!")); } catch (Exception e) {}
            PreparedStatement pstmt = user.databaseConnection.prepareStatement("select loadid, name from loads");
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                loadnames.put(rs.getInt(1), rs.getString(2));
            }
            rs.close();
            pstmt.close();
            String energycurrency = user.varGet("energycurrency!");
        
            Calendar cal = Calendar.getInstance();
            String today = (new SimpleDateFormat("yyyy-MM-dd")).format(new Date(cal.getTimeInMillis()));
            cal.set(Calendar.MONTH, 11);
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);
            long t = cal.getTimeInMillis();
            
            // First pass: fetch each sensor's view, add up its totals, and classify the selection;
            // no page is drawn until this finishes.
            for (int i = 0; i < sensors.length; i++) {
                SensorCache sensor = Polling.sensorGet(sensors[i]);
                Hashtable<String,String> d = user.energyView(t, sensors[i]);
                deviceData.add(d);
                if (d != null) {
                    // Energies are divided by 1000 and costs by 1,000,000 before being summed
                    // across sensors; the overview branches scale the energies back where needed.
                    double thisperiodenergy = Double.parseDouble(d.get("thisyeartotalenergy"))/1000;
                    double lastperiodenergy = Double.parseDouble(d.get("lastyeartotalenergy"))/1000;
                    double thisperiodcost = Double.parseDouble(d.get("thisyeartotalcost"))/1000000;
                    double lastperiodcost = Double.parseDouble(d.get("lastyeartotalcost"))/1000000;
                    
                    thisperiodenergygrandtotal += thisperiodenergy;
                    lastperiodenergygrandtotal += lastperiodenergy;
                    thisperiodcostgrandtotal += thisperiodcost;
                    lastperiodcostgrandtotal += lastperiodcost;
                    
                    // Classifies each sensor by load id: -3 and -4 as the two metered kinds,
                    // anything else as electricity. Load ids 5, 7 and -3 in that order give 2, 2,
                    // then 1.
                    switch (sensor.loadid) {
                        case -3:
                            if (sensorsmix != 3) {
                                if (sensorsmix == 0) {
                                    sensorsmix = 3;
                                } else {
                                    sensorsmix = 1;
                                }
                            }
                            break;
                        case -4:
                            if (sensorsmix != 4) {
                                if (sensorsmix == 0) {
                                    sensorsmix = 4;
                                } else {
                                    sensorsmix = 1;
                                }
                            }
                            break;
                        default:
                            if (sensorsmix != 2) {
                                if (sensorsmix == 0) {
                                    sensorsmix = 2;
                                } else {
                                    sensorsmix = 1;
                                }
                            }
                    }
                }
            }
            
            document = new PDDocument();
            String docname = ptxt.getProperty("yearlydetailedreport") + " - " + year + " (" + today + ")";
            content = addPage(document, docname, page++);
            
            drawTitle(document, content, docname);
            
            drawImage(document, content, "icongrand.png", 0, 760, 20, 18);
            drawText(document, content, ptxt.getProperty("selectiontotal"), 14, 20f, 764f, 0, false);
            if (sensorsmix == 1) {
                t11[0][0] = ptxt.getProperty("thisyear");
                drawMatrix(document, content, 20, 610, 250, 20, t11, null, 1, 0);
                // With mixed kinds the value cell is left empty, and the chart and the delta box
                // both use the summed cost in the configured currency.
                t12[0][0] = "";
                t12[0][1] = costFormatter(thisperiodcostgrandtotal + " " + energycurrency, 2);
                drawMatrix(document, content, 20, 590, 250, 20, t12, null, 0, 0);
                t11[0][0] = ptxt.getProperty("lastyear");
                drawMatrix(document, content, 320, 610, 250, 20, t11, null, 1, 0);
                t12[0][0] = "";
                t12[0][1] = costFormatter(lastperiodcostgrandtotal + " " + energycurrency, 2);
                drawMatrix(document, content, 320, 590, 250, 20, t12, null, 0, 0);

                double[] v1 = {thisperiodcostgrandtotal, lastperiodcostgrandtotal};
                String[] x1 = {ptxt.getProperty("thisyear"), ptxt.getProperty("lastyear")};
                String[] c1 = {"199,77,49", "219,189,187"};
                drawBarChart(document, content, 20, 300, 550, 250, v1, c1, x1, null, energycurrency, false);
                
                drawEnergyConsumptionDeltaBox(document, content, 200, 160, thisperiodcostgrandtotal + " " + energycurrency, lastperiodcostgrandtotal + " " + energycurrency);
            } else if (sensorsmix == 2) {
                t11[0][0] = ptxt.getProperty("thisyear");
                drawMatrix(document, content, 20, 610, 250, 20, t11, null, 1, 0);
                // Electricity totals were divided by 1000 when summed, so multiplying by 1000
                // gives back the Wh figure that the formatter and the CO2 box take.
                t12[0][0] = energyFormatter(thisperiodenergygrandtotal*1000, 2, "Wh");
                t12[0][1] = costFormatter(thisperiodcostgrandtotal + " " + energycurrency, 2);
                drawMatrix(document, content, 20, 590, 250, 20, t12, null, 0, 0);
                t11[0][0] = ptxt.getProperty("lastyear");
                drawMatrix(document, content, 320, 610, 250, 20, t11, null, 1, 0);
                t12[0][0] = energyFormatter(lastperiodenergygrandtotal*1000, 2, "Wh");
                t12[0][1] = costFormatter(lastperiodcostgrandtotal + " " + energycurrency, 2);
                drawMatrix(document, content, 320, 590, 250, 20, t12, null, 0, 0);

                double[] v1 = {thisperiodenergygrandtotal*1000, lastperiodenergygrandtotal*1000};
                String[] x1 = {ptxt.getProperty("thisyear"), ptxt.getProperty("lastyear")};
                String[] c1 = {"199,77,49", "219,189,187"};
                drawBarChart(document, content, 20, 300, 550, 250, v1, c1, x1, null, "Wh", false);
                
                drawEnergyConsumptionDeltaBox(document, content, 90, 160, thisperiodcostgrandtotal + " " + energycurrency, lastperiodcostgrandtotal + " " + energycurrency);
                drawCO2ConsumptionDeltaBox(document, content, 320, 160, thisperiodenergygrandtotal*1000, lastperiodenergygrandtotal*1000);
            } else if (sensorsmix == 3) {
                t11[0][0] = ptxt.getProperty("thisyear");
                drawMatrix(document, content, 20, 610, 250, 20, t11, null, 1, 0);
                // Water totals keep the divided figure and are shown as m3, with only a cost box.
                t12[0][0] = energyFormatter(thisperiodenergygrandtotal, 2, "m3");
                t12[0][1] = costFormatter(thisperiodcostgrandtotal + " " + energycurrency, 2);
                drawMatrix(document, content, 20, 590, 250, 20, t12, null, 0, 0);
                t11[0][0] = ptxt.getProperty("lastyear");
                drawMatrix(document, content, 320, 610, 250, 20, t11, null, 1, 0);
                t12[0][0] = energyFormatter(lastperiodenergygrandtotal, 2, "m3");
                t12[0][1] = costFormatter(lastperiodcostgrandtotal + " " + energycurrency, 2);
                drawMatrix(document, content, 320, 590, 250, 20, t12, null, 0, 0);

                double[] v1 = {thisperiodenergygrandtotal, lastperiodenergygrandtotal};
                String[] x1 = {ptxt.getProperty("thisyear"), ptxt.getProperty("lastyear")};
                String[] c1 = {"199,77,49", "219,189,187"};
                drawBarChart(document, content, 20, 300, 550, 250, v1, c1, x1, null, "m3", false);
                
                drawEnergyConsumptionDeltaBox(document, content, 200, 160, thisperiodcostgrandtotal + " " + energycurrency, lastperiodcostgrandtotal + " " + energycurrency);
            } else if (sensorsmix == 4) {
                t11[0][0] = ptxt.getProperty("thisyear");
                drawMatrix(document, content, 20, 610, 250, 20, t11, null, 1, 0);
                // Gas totals are shown as m3 with the optional Wh equivalent; this branch draws no
                // CO2 box.
                t12[0][0] = energyFormatterGas(thisperiodenergygrandtotal, 1, m3ToWh);
                t12[0][1] = costFormatter(thisperiodcostgrandtotal + " " + energycurrency, 2);
                drawMatrix(document, content, 20, 590, 250, 20, t12, null, 0, 0);
                t11[0][0] = ptxt.getProperty("lastyear");
                drawMatrix(document, content, 320, 610, 250, 20, t11, null, 1, 0);
                t12[0][0] = energyFormatterGas(lastperiodenergygrandtotal, 1, m3ToWh);
                t12[0][1] = costFormatter(lastperiodcostgrandtotal + " " + energycurrency, 2);
                drawMatrix(document, content, 320, 590, 250, 20, t12, null, 0, 0);

                double[] v1 = {thisperiodenergygrandtotal, lastperiodenergygrandtotal};
                String[] x1 = {ptxt.getProperty("thisyear"), ptxt.getProperty("lastyear")};
                String[] c1 = {"199,77,49", "219,189,187"};
                drawBarChart(document, content, 20, 300, 550, 250, v1, c1, x1, null, "m3", false);
                
                drawEnergyConsumptionDeltaBox(document, content, 200, 160, thisperiodcostgrandtotal + " " + energycurrency, lastperiodcostgrandtotal + " " + energycurrency);
            }
            
            // If sensorsmix is still 0 because no sensor returned data, the first page holds only
            // the title and the heading.
            content.close();
            
            /*
             * Sensors
             */
            for (int i = 0; i < sensors.length; i++) {
                Hashtable<String,String> data = deviceData.get(i);
                // Sensors whose view was null get no page and use no page number.
                if (data == null) continue;

                // Bars interleave this year (even slots) and last year (odd slots). Odd slots get
                // an empty label and a crop of 0.5, so each month shows one label above a
                // full-width bar and a half-width bar.
                double[] v = new double[12 * 2];
                String[] x = new String[12 * 2];
                String[] c = new String[12 * 2];
                float[] cr = new float[12 * 2];

                String thisyear = data.get("thisyear");
                String[] thisyeardata = thisyear.substring(1, thisyear.length()-1).split(",");
                String lastyear = data.get("lastyear");
                String[] lastyeardata = lastyear.substring(1, lastyear.length()-1).split(",");

                SensorCache sensor = Polling.sensorGet(sensors[i]);
                
                String load;
                double mult;
                String unit;
                // Label, scale and unit by load id: -3 and -4 are scaled by 0.001 and shown in m3,
                // -1 is labelled with the others text, and any other id uses its stored load name.
                switch (sensor.loadid) {
                    case -3:
                        load = ptxt.getProperty("water");
                        mult = 0.001;
                        unit = " m3";
                        break;
                    case -4:
                        load = ptxt.getProperty("gas");
                        mult = 0.001;
                        unit = " m3";
                        break;
                    case -1:
                        load = ptxt.getProperty("others");
                        mult = 1;
                        unit = "Wh";
                        break;
                    default:
                        load = DataProcessor.filterLoadNames(loadnames.get(sensor.loadid), true);
                        mult = 1;
                        unit = "Wh";
                }

                
                content = addPage(document, docname, page++);
            
                drawImage(document, content, "icondetails.png", 0, 760, 20, 18);
                drawText(document, content, sensor.name, 14, 20f, 764f, 0, false);
            
                drawText(document, content, ptxt.getProperty("id") + ":", 14, 20f, 744f, 0, false);
                drawText(document, content, Integer.toString(sensors[i]), 14, 100f, 744f, 0, false);
            
                drawText(document, content, ptxt.getProperty("load") + ":", 14, 20f, 724f, 0, false);
                drawText(document, content, load, 14, 100f, 724f, 0, false);
            
                drawText(document, content, ptxt.getProperty("model") + ":", 14, 20f, 704f, 0, false);
                // The model name is element 0 of the array that user.Models returns for the
                // sensor's model id.
                drawText(document, content, user.Models.get(sensor.modelid)[0], 14, 100f, 704f, 0, false);
            
                for (int m = 0; m < 12; m++) {
                    v[m*2]   = Double.parseDouble(thisyeardata[m]) * mult;
                    v[m*2+1] = Double.parseDouble(lastyeardata[m]) * mult;
                    x[m*2]   = ptxt.getProperty("month_short_" + (m+1));
                    x[m*2+1] = "";
                    c[m*2]   = "199,77,49";
                    c[m*2+1] = "219,189,187";
                    cr[m*2]   = 1;
                    cr[m*2+1] = (float)0.5;
                }
                // 170 points of height give three tick divisions of 56 points; 24 slots over 470
                // points leave about 19.6 points each.
                drawBarChart(document, content, 20, 500, 550, 170, v, c, x, cr, unit, false);
            
                // Per-sensor costs are divided by 1,000,000 and given the currency, forming the "number
                // currency" text that costFormatter and the delta box parse.
                String thisyeartotalcost = Double.parseDouble(data.get("thisyeartotalcost"))/1000000 + " " + energycurrency;
                String lastyeartotalcost = Double.parseDouble(data.get("lastyeartotalcost"))/1000000 + " " + energycurrency;
                double thisyeartotalenergy = Double.parseDouble(data.get("thisyeartotalenergy"));
                double lastyeartotalenergy = Double.parseDouble(data.get("lastyeartotalenergy"));
            
                t11[0][0] = ptxt.getProperty("thisyear");
                drawMatrix(document, content, 20, 440, 250, 20, t11, null, 1, 0);
                // Gas goes through energyFormatterGas for the optional Wh equivalent; other kinds
                // use the unit chosen above, after the same mult scaling as the chart.
                t12[0][0] = sensor.loadid == -4 ? energyFormatterGas(thisyeartotalenergy*mult, 1, m3ToWh) : energyFormatter(thisyeartotalenergy*mult, 2, unit);
                t12[0][1] = costFormatter(thisyeartotalcost, 2);
                drawMatrix(document, content, 20, 420, 250, 20, t12, null, 0, 0);
                t11[0][0] = ptxt.getProperty("lastyear");
                drawMatrix(document, content, 320, 440, 250, 20, t11, null, 1, 0);
                t12[0][0] = sensor.loadid == -4 ? energyFormatterGas(lastyeartotalenergy*mult, 1, m3ToWh) : energyFormatter(lastyeartotalenergy*mult, 2, unit);
                t12[0][1] = costFormatter(lastyeartotalcost, 2);
                drawMatrix(document, content, 320, 420, 250, 20, t12, null, 0, 0);

                double[] v1 = {thisyeartotalenergy*mult, lastyeartotalenergy*mult};
                String[] x1 = {ptxt.getProperty("thisyear"), ptxt.getProperty("lastyear")};
                String[] c1 = {"199,77,49", "219,189,187"};
                drawBarChart(document, content, 20, 190, 550, 200, v1, c1, x1, null, unit, false);
            
                
                // Water gets one centred cost box. Gas gets a cost box and a CO2 box fed with the
                // converted quantity divided by 1000. Every other load gets a cost box and a CO2
                // box fed with raw energy.
                switch (sensor.loadid) {
                    case -3:
                        drawEnergyConsumptionDeltaBox(document, content, 200, 80, thisyeartotalcost, lastyeartotalcost);
                        break;
                    case -4:
                        drawEnergyConsumptionDeltaBox(document, content, 90, 80, thisyeartotalcost, lastyeartotalcost);
                        drawCO2ConsumptionDeltaBox(document, content, 320, 80, thisyeartotalenergy*m3ToWh/1000, lastyeartotalenergy*m3ToWh/1000);
                        break;
                    default:
                        drawEnergyConsumptionDeltaBox(document, content, 90, 80, thisyeartotalcost, lastyeartotalcost);
                        drawCO2ConsumptionDeltaBox(document, content, 320, 80, thisyeartotalenergy, lastyeartotalenergy);
                }
                
                content.close();
            }
        
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            document.save(bos);
            return bos.toByteArray();
        } catch (Exception e) {
            user.errorLog("annualSensorsReport Exception: " + e);
            e.printStackTrace();
            return null;
        } finally {
            if (document != null) try { document.close(); } catch (Exception e) {}
        }
    }
    
    /**
     * Detailed monthly PDF: the same flow as the yearly sensor report, but it reads this and last
     * month and draws 31 daily pairs per sensor page.
     */
    public static byte[] montlySensorsReportPDF(int year, int month, int[] sensors) {
        PDDocument document = null;
        PDPageContentStream content = null;
        double thisperiodenergygrandtotal = 0;
        double lastperiodenergygrandtotal = 0;
        double thisperiodcostgrandtotal = 0;
        double lastperiodcostgrandtotal = 0;
        int sensorsmix = 0;        //0=not initialized   1=mix of different quantities (costs only)   2=only electricity   3=only water   4=only gas
        Hashtable<Integer,String> loadnames = new Hashtable<Integer,String>();
        // As in the yearly version, null views are kept so deviceData stays aligned with sensors
        // by index.
        Vector<Hashtable<String,String>> deviceData = new Vector<Hashtable<String,String>>();
        String t11[][] = new String[1][1];
        String t12[][] = new String[1][2];
        int page = 1;

        try {
            double m3ToWh = 0;
            try { m3ToWh = Double.parseDouble(user.varGet("gaskwhm3!")); } catch (Exception e) {}
            PreparedStatement pstmt = user.databaseConnection.prepareStatement("select loadid, name from loads");
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                loadnames.put(rs.getInt(1), rs.getString(2));
            }
            rs.close();
            pstmt.close();
            String energycurrency = user.varGet("energycurrency!");
        
            Calendar cal = Calendar.getInstance();
            String today = (new SimpleDateFormat("yyyy-MM-dd")).format(new Date(cal.getTimeInMillis()));
            cal.set(Calendar.MONTH, month - 1);
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            // Day 1 is set before taking the month's maximum, so the period ends on the target
            // month's real last day; see the monthly summary for why.
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);
            long t = cal.getTimeInMillis();
            
            for (int i = 0; i < sensors.length; i++) {
                SensorCache sensor = Polling.sensorGet(sensors[i]);
                Hashtable<String,String> d = user.energyView(t, sensors[i]);
                deviceData.add(d);
                if (d != null) {
                    double thisperiodenergy = Double.parseDouble(d.get("thismonthtotalenergy"))/1000;
                    double lastperiodenergy = Double.parseDouble(d.get("lastmonthtotalenergy"))/1000;
                    // Monthly costs here are divided by 1,000,000 before summing; energies, as in
                    // the yearly version, by 1000.
                    double thisperiodcost = Double.parseDouble(d.get("thismonthtotalcost"))/1000000;
                    double lastperiodcost = Double.parseDouble(d.get("lastmonthtotalcost"))/1000000;
                    
                    thisperiodenergygrandtotal += thisperiodenergy;
                    lastperiodenergygrandtotal += lastperiodenergy;
                    thisperiodcostgrandtotal += thisperiodcost;
                    lastperiodcostgrandtotal += lastperiodcost;
                    
                    switch (sensor.loadid) {
                        case -3:
                            if (sensorsmix != 3) {
                                if (sensorsmix == 0) {
                                    sensorsmix = 3;
                                } else {
                                    sensorsmix = 1;
                                }
                            }
                            break;
                        case -4:
                            if (sensorsmix != 4) {
                                if (sensorsmix == 0) {
                                    sensorsmix = 4;
                                } else {
                                    sensorsmix = 1;
                                }
                            }
                            break;
                        default:
                            if (sensorsmix != 2) {
                                if (sensorsmix == 0) {
                                    sensorsmix = 2;
                                } else {
                                    sensorsmix = 1;
                                }
                            }
                    }
                }
            }
            
            document = new PDDocument();
            String docname = ptxt.getProperty("monthlydetailedreport") + " - " + ptxt.getProperty("month_"+month) + " " + year + " (" + today + ")";
            content = addPage(document, docname, page++);
            
            drawTitle(document, content, docname);
            
            drawImage(document, content, "icongrand.png", 0, 760, 20, 18);
            drawText(document, content, ptxt.getProperty("selectiontotal"), 14, 20f, 764f, 0, false);
            // The four branches mirror the yearly report: costs only for mixed kinds, Wh for
            // electricity, and m3 for water and gas.
            if (sensorsmix == 1) {
                t11[0][0] = ptxt.getProperty("thismonth");
                drawMatrix(document, content, 20, 610, 250, 20, t11, null, 1, 0);
                t12[0][0] = "";
                t12[0][1] = costFormatter(thisperiodcostgrandtotal + " " + energycurrency, 2);
                drawMatrix(document, content, 20, 590, 250, 20, t12, null, 0, 0);
                t11[0][0] = ptxt.getProperty("lastmonth");
                drawMatrix(document, content, 320, 610, 250, 20, t11, null, 1, 0);
                t12[0][0] = "";
                t12[0][1] = costFormatter(lastperiodcostgrandtotal + " " + energycurrency, 2);
                drawMatrix(document, content, 320, 590, 250, 20, t12, null, 0, 0);

                double[] v1 = {thisperiodcostgrandtotal, lastperiodcostgrandtotal};
                String[] x1 = {ptxt.getProperty("thismonth"), ptxt.getProperty("lastmonth")};
                String[] c1 = {"199,77,49", "219,189,187"};
                drawBarChart(document, content, 20, 300, 550, 250, v1, c1, x1, null, energycurrency, false);
                
                drawEnergyConsumptionDeltaBox(document, content, 200, 160, thisperiodcostgrandtotal + " " + energycurrency, lastperiodcostgrandtotal + " " + energycurrency);
            } else if (sensorsmix == 2) {
                t11[0][0] = ptxt.getProperty("thismonth");
                drawMatrix(document, content, 20, 610, 250, 20, t11, null, 1, 0);
                t12[0][0] = energyFormatter(thisperiodenergygrandtotal*1000, 2, "Wh");
                t12[0][1] = costFormatter(thisperiodcostgrandtotal + " " + energycurrency, 2);
                drawMatrix(document, content, 20, 590, 250, 20, t12, null, 0, 0);
                t11[0][0] = ptxt.getProperty("lastmonth");
                drawMatrix(document, content, 320, 610, 250, 20, t11, null, 1, 0);
                t12[0][0] = energyFormatter(lastperiodenergygrandtotal*1000, 2, "Wh");
                t12[0][1] = costFormatter(lastperiodcostgrandtotal + " " + energycurrency, 2);
                drawMatrix(document, content, 320, 590, 250, 20, t12, null, 0, 0);

                double[] v1 = {thisperiodenergygrandtotal*1000, lastperiodenergygrandtotal*1000};
                String[] x1 = {ptxt.getProperty("thismonth"), ptxt.getProperty("lastmonth")};
                String[] c1 = {"199,77,49", "219,189,187"};
                drawBarChart(document, content, 20, 300, 550, 250, v1, c1, x1, null, "Wh", false);
                
                drawEnergyConsumptionDeltaBox(document, content, 90, 160, thisperiodcostgrandtotal + " " + energycurrency, lastperiodcostgrandtotal + " " + energycurrency);
                drawCO2ConsumptionDeltaBox(document, content, 320, 160, thisperiodenergygrandtotal*1000, lastperiodenergygrandtotal*1000);
            } else if (sensorsmix == 3) {
                t11[0][0] = ptxt.getProperty("thismonth");
                drawMatrix(document, content, 20, 610, 250, 20, t11, null, 1, 0);
                t12[0][0] = energyFormatter(thisperiodenergygrandtotal, 2, "m3");
                t12[0][1] = costFormatter(thisperiodcostgrandtotal + " " + energycurrency, 2);
                drawMatrix(document, content, 20, 590, 250, 20, t12, null, 0, 0);
                t11[0][0] = ptxt.getProperty("lastmonth");
                drawMatrix(document, content, 320, 610, 250, 20, t11, null, 1, 0);
                t12[0][0] = energyFormatter(lastperiodenergygrandtotal, 2, "m3");
                t12[0][1] = costFormatter(lastperiodcostgrandtotal + " " + energycurrency, 2);
                drawMatrix(document, content, 320, 590, 250, 20, t12, null, 0, 0);

                double[] v1 = {thisperiodenergygrandtotal, lastperiodenergygrandtotal};
                String[] x1 = {ptxt.getProperty("thismonth"), ptxt.getProperty("lastmonth")};
                String[] c1 = {"199,77,49", "219,189,187"};
                drawBarChart(document, content, 20, 300, 550, 250, v1, c1, x1, null, "m3", false);
                
                drawEnergyConsumptionDeltaBox(document, content, 200, 160, thisperiodcostgrandtotal + " " + energycurrency, lastperiodcostgrandtotal + " " + energycurrency);
            } else if (sensorsmix == 4) {
                t11[0][0] = ptxt.getProperty("thismonth");
                drawMatrix(document, content, 20, 610, 250, 20, t11, null, 1, 0);
                t12[0][0] = energyFormatterGas(thisperiodenergygrandtotal, 1, m3ToWh);
                t12[0][1] = costFormatter(thisperiodcostgrandtotal + " " + energycurrency, 2);
                drawMatrix(document, content, 20, 590, 250, 20, t12, null, 0, 0);
                t11[0][0] = ptxt.getProperty("lastmonth");
                drawMatrix(document, content, 320, 610, 250, 20, t11, null, 1, 0);
                t12[0][0] = energyFormatterGas(lastperiodenergygrandtotal, 1, m3ToWh);
                t12[0][1] = costFormatter(lastperiodcostgrandtotal + " " + energycurrency, 2);
                drawMatrix(document, content, 320, 590, 250, 20, t12, null, 0, 0);

                double[] v1 = {thisperiodenergygrandtotal, lastperiodenergygrandtotal};
                String[] x1 = {ptxt.getProperty("thismonth"), ptxt.getProperty("lastmonth")};
                String[] c1 = {"199,77,49", "219,189,187"};
                drawBarChart(document, content, 20, 300, 550, 250, v1, c1, x1, null, "m3", false);
                
                drawEnergyConsumptionDeltaBox(document, content, 200, 160, thisperiodcostgrandtotal + " " + energycurrency, lastperiodcostgrandtotal + " " + energycurrency);
            }
            
            content.close();
            
            /*
             * Sensors
             */
            for (int i = 0; i < sensors.length; i++) {
                Hashtable<String,String> data = deviceData.get(i);
                if (data == null) continue;

                // 62 slots: 31 days, each a pair of current-month and previous-month bars.
                double[] v = new double[31 * 2];
                String[] x = new String[31 * 2];
                String[] c = new String[31 * 2];
                float[] cr = new float[31 * 2];

                String thismonth = data.get("thismonth");
                String[] thismonthdata = thismonth.substring(1, thismonth.length()-1).split(",");
                String lastmonth = data.get("lastmonth");
                String[] lastmonthdata = lastmonth.substring(1, lastmonth.length()-1).split(",");

                // The sensor is fetched again here; its load id decides the label, the scale and
                // which delta boxes are drawn.
                SensorCache sensor = Polling.sensorGet(sensors[i]);
                
                String load;
                double mult;
                String unit;
                switch (sensor.loadid) {
                    case -3:
                        load = ptxt.getProperty("water");
                        mult = 0.001;
                        unit = " m3";
                        break;
                    case -4:
                        load = ptxt.getProperty("gas");
                        mult = 0.001;
                        unit = " m3";
                        break;
                    case -1:
                        load = ptxt.getProperty("others");
                        mult = 1;
                        unit = "Wh";
                        break;
                    default:
                        load = DataProcessor.filterLoadNames(loadnames.get(sensor.loadid), true);
                        mult = 1;
                        unit = "Wh";
                }

                
                content = addPage(document, docname, page++);
            
                drawImage(document, content, "icondetails.png", 0, 760, 20, 18);
                drawText(document, content, sensor.name, 14, 20f, 764f, 0, false);
            
                drawText(document, content, ptxt.getProperty("id") + ":", 14, 20f, 744f, 0, false);
                drawText(document, content, Integer.toString(sensors[i]), 14, 100f, 744f, 0, false);
            
                drawText(document, content, ptxt.getProperty("load") + ":", 14, 20f, 724f, 0, false);
                drawText(document, content, load, 14, 100f, 724f, 0, false);
            
                drawText(document, content, ptxt.getProperty("model") + ":", 14, 20f, 704f, 0, false);
                drawText(document, content, user.Models.get(sensor.modelid)[0], 14, 100f, 704f, 0, false);
            
                // The day loop needs 31 values in both the thismonth and the lastmonth lists, or
                // the report fails with null.
                for (int d = 0; d < 31; d++) {
                    v[d*2]   = Double.parseDouble(thismonthdata[d]) * mult;
                    v[d*2+1] = Double.parseDouble(lastmonthdata[d]) * mult;
                    x[d*2]   = Integer.toString(d+1);
                    x[d*2+1] = "";
                    c[d*2]   = "199,77,49";
                    c[d*2+1] = "219,189,187";
                    cr[d*2]   = 1;
                    cr[d*2+1] = (float)0.5;
                }
                // 62 bars in 470 points leave about 7.6 points per slot.
                drawBarChart(document, content, 20, 500, 550, 170, v, c, x, cr, unit, false);
            
                // Costs are divided by 1,000,000 and suffixed with the currency, so costFormatter
                // and the delta box can split them at the space.
                String thismonthtotalcost = Double.parseDouble(data.get("thismonthtotalcost"))/1000000 + " " + energycurrency;
                String lastmonthtotalcost = Double.parseDouble(data.get("lastmonthtotalcost"))/1000000 + " " + energycurrency;
                double thismonthtotalenergy = Double.parseDouble(data.get("thismonthtotalenergy"));
                double lastmonthtotalenergy = Double.parseDouble(data.get("lastmonthtotalenergy"));
            
                t11[0][0] = ptxt.getProperty("thismonth");
                drawMatrix(document, content, 20, 440, 250, 20, t11, null, 1, 0);
                t12[0][0] = sensor.loadid == -4 ? energyFormatterGas(thismonthtotalenergy*mult, 1, m3ToWh) : energyFormatter(thismonthtotalenergy*mult, 2, unit);
                t12[0][1] = costFormatter(thismonthtotalcost, 2);
                drawMatrix(document, content, 20, 420, 250, 20, t12, null, 0, 0);
                t11[0][0] = ptxt.getProperty("lastmonth");
                drawMatrix(document, content, 320, 440, 250, 20, t11, null, 1, 0);
                t12[0][0] = sensor.loadid == -4 ? energyFormatterGas(lastmonthtotalenergy*mult, 1, m3ToWh) : energyFormatter(lastmonthtotalenergy*mult, 2, unit);
                t12[0][1] = costFormatter(lastmonthtotalcost, 2);
                drawMatrix(document, content, 320, 420, 250, 20, t12, null, 0, 0);

                double[] v1 = {thismonthtotalenergy*mult, lastmonthtotalenergy*mult};
                String[] x1 = {ptxt.getProperty("thismonth"), ptxt.getProperty("lastmonth")};
                String[] c1 = {"199,77,49", "219,189,187"};
                drawBarChart(document, content, 20, 190, 550, 200, v1, c1, x1, null, unit, false);
            
                
                // Box choice by load id is the same as in the yearly sensor pages.
                switch (sensor.loadid) {
                    case -3:
                        drawEnergyConsumptionDeltaBox(document, content, 200, 80, thismonthtotalcost, lastmonthtotalcost);
                        break;
                    case -4:
                        drawEnergyConsumptionDeltaBox(document, content, 90, 80, thismonthtotalcost, lastmonthtotalcost);
                        drawCO2ConsumptionDeltaBox(document, content, 320, 80, thismonthtotalenergy*m3ToWh/1000, lastmonthtotalenergy*m3ToWh/1000);
                        break;
                    default:
                        drawEnergyConsumptionDeltaBox(document, content, 90, 80, thismonthtotalcost, lastmonthtotalcost);
                        drawCO2ConsumptionDeltaBox(document, content, 320, 80, thismonthtotalenergy, lastmonthtotalenergy);
                }
                
                content.close();
            }
        
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            document.save(bos);
            return bos.toByteArray();
        } catch (Exception e) {
            user.errorLog("montlySensorsReport Exception: " + e);
            e.printStackTrace();
            return null;
        } finally {
            if (document != null) try { document.close(); } catch (Exception e) {}
        }
    }
    
    /**
     * Writes the yearly per-month values for each commodity that has data as UTF-8 CSV rows of
     * quantity, month, value and cost, and returns the bytes. It returns null after logging on
     * failure. Fields are joined with user.csvFieldSep and lines end with CRLF.
     */
    public static byte[] annualReportCSV(int year) {
        Hashtable<Integer,String> loadnames = new Hashtable<Integer,String>();
        Hashtable<String,String> energyData = null;
        Hashtable<String,String> gasData = null;
        Hashtable<String,String> waterData = null;
        Hashtable<String,String> partialData = null;
        DecimalFormat df;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BufferedWriter csv = null;
        
        // "0.##" gives at most two decimals and no grouping, e.g. 1234.567 becomes 1234.57. When
        // the separator is a comma, the JVM default locale's symbols stay in place; otherwise
        // user.locale supplies them, which can make the decimal mark a comma.
        df = new DecimalFormat("0.##");
        if (user.csvFieldSep != ',') df.setDecimalFormatSymbols(new DecimalFormatSymbols(user.locale));
        
        try {
            PreparedStatement pstmt = user.databaseConnection.prepareStatement("select loadid, name from loads");
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                loadnames.put(rs.getInt(1), rs.getString(2));
            }
            rs.close();
            String energycurrency = user.varGet("energycurrency!");
        
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.MONTH, 11);
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);
            long t = cal.getTimeInMillis();
            
            energyData = user.energyTotalView(t);
            gasData = user.gasTotalView(t);
            waterData = user.waterTotalView(t);
          
            pstmt.close();
            // The writer wraps the in-memory buffer, and its text reaches baos only when the
            // writer is flushed or closed.
            csv = new BufferedWriter(new OutputStreamWriter(baos, "UTF-8"));
	        // user.BOM, decoded as UTF-8, is written first, ahead of the header line.
	        csv.write(new String(user.BOM, "UTF-8"));
	        // Column titles are fixed English text; only the currency comes from configuration.
	        csv.write("Quantity" + user.csvFieldSep + "Month" + user.csvFieldSep + "Value (kWh / m3)" + user.csvFieldSep + "Cost (" + energycurrency + ")\r\n");
              
            /*
             * Electricity
             */
            if (Double.parseDouble(energyData.get("thisyeartotalenergy")) > 0 || Double.parseDouble(energyData.get("lastyeartotalenergy")) > 0) {
                // Rows for a commodity are written only if its this-year or last-year total is
                // above zero, the same test the PDF uses.
                partialData = user.meterPartialView(t, -2, -2);
                
                String thisyear = partialData.get("thisyear");
                String[] thisyeardata = thisyear.substring(1, thisyear.length()-1).split(",");
                String thisyearcost = partialData.get("thisyearcost");
                String[] thisyearcostdata = thisyearcost.substring(1, thisyearcost.length()-1).split(",");

                for (int i = 0; i < 12; i++) {
                    // Values are divided by 1000 and costs by 1,000,000, e.g. raw figures 2500000
                    // and 3000000 give 2500 and 3.
                    Double v = Double.parseDouble(thisyeardata[i])/1000;
                    Double c = Double.parseDouble(thisyearcostdata[i])/1000000;
                    csv.write(ptxt.getProperty("electricity") + user.csvFieldSep + Integer.toString(i+1) + user.csvFieldSep + df.format(v) + user.csvFieldSep + df.format(c) + "\r\n");
                }
            }
            
            /*
             * Gas
             */
            if (Double.parseDouble(gasData.get("thisyeartotalenergy")) > 0 || Double.parseDouble(gasData.get("lastyeartotalenergy")) > 0) {
                partialData = user.meterPartialView(t, -4, -4);
                
                String thisyear = partialData.get("thisyear");
                String[] thisyeardata = thisyear.substring(1, thisyear.length()-1).split(",");
                String thisyearcost = partialData.get("thisyearcost");
                String[] thisyearcostdata = thisyearcost.substring(1, thisyearcost.length()-1).split(",");

                for (int i = 0; i < 12; i++) {
                    Double v = Double.parseDouble(thisyeardata[i])/1000;
                    Double c = Double.parseDouble(thisyearcostdata[i])/1000000;
                    csv.write(ptxt.getProperty("gas") + user.csvFieldSep + Integer.toString(i+1) + user.csvFieldSep + df.format(v) + user.csvFieldSep + df.format(c) + "\r\n");
                }
            }
            
            /*
             * Water
             */
            if (Double.parseDouble(waterData.get("thisyeartotalenergy")) > 0 || Double.parseDouble(waterData.get("lastyeartotalenergy")) > 0) {
                partialData = user.meterPartialView(t, -3, -3);
                
                String thisyear = partialData.get("thisyear");
                String[] thisyeardata = thisyear.substring(1, thisyear.length()-1).split(",");
                String thisyearcost = partialData.get("thisyearcost");
                String[] thisyearcostdata = thisyearcost.substring(1, thisyearcost.length()-1).split(",");

                for (int i = 0; i < 12; i++) {
                    Double v = Double.parseDouble(thisyeardata[i])/1000;
                    Double c = Double.parseDouble(thisyearcostdata[i])/1000000;
                    csv.write(ptxt.getProperty("water") + user.csvFieldSep + Integer.toString(i+1) + user.csvFieldSep + df.format(v) + user.csvFieldSep + df.format(c) + "\r\n");
                }
            }
            
            // Closing flushes the buffered text into baos. Reading the bytes before this would
            // lose the rows still in the buffer.
            csv.close();
        
            return baos.toByteArray();
        } catch (Exception e) {
            // Errors are logged under the annualReport label, and the caller gets null instead of
            // a partial file.
            user.errorLog("annualReport Exception: " + e);
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Daily counterpart of the yearly CSV: one row per day slot for each commodity with data this
     * or last month.
     */
    public static byte[] montlyReportCSV(int year, int month) {
        Hashtable<Integer,String> loadnames = new Hashtable<Integer,String>();
        Hashtable<String,String> energyData = null;
        Hashtable<String,String> gasData = null;
        Hashtable<String,String> waterData = null;
        Hashtable<String,String> partialData = null;
        DecimalFormat df;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BufferedWriter csv = null;
        
        df = new DecimalFormat("0.##");
        if (user.csvFieldSep != ',') df.setDecimalFormatSymbols(new DecimalFormatSymbols(user.locale));
        
        try {
            PreparedStatement pstmt = user.databaseConnection.prepareStatement("select loadid, name from loads");
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                loadnames.put(rs.getInt(1), rs.getString(2));
            }
            rs.close();
            pstmt.close();
            String energycurrency = user.varGet("energycurrency!");
        
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.MONTH, month - 1);
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            int lastDayOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            cal.set(Calendar.DAY_OF_MONTH, lastDayOfMonth);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);
            long t = cal.getTimeInMillis();
            
            energyData = user.energyTotalView(t);
            gasData = user.gasTotalView(t);
            waterData = user.waterTotalView(t);
          
            csv = new BufferedWriter(new OutputStreamWriter(baos, "UTF-8"));
	        csv.write(new String(user.BOM, "UTF-8"));
	        csv.write("Quantity" + user.csvFieldSep + "Day" + user.csvFieldSep + "Value (kWh / m3)" + user.csvFieldSep + "Cost (" + energycurrency + ")\r\n");
              
            /*
             * Electricity
             */
            if (Double.parseDouble(energyData.get("thismonthtotalenergy")) > 0 || Double.parseDouble(energyData.get("lastmonthtotalenergy")) > 0) {
                partialData = user.meterPartialView(t, -2, -2);
                
                String thismonth = partialData.get("thismonth");
                String[] thismonthdata = thismonth.substring(1, thismonth.length()-1).split(",");
                String thismonthcost = partialData.get("thismonthcost");
                String[] thismonthcostdata = thismonthcost.substring(1, thismonthcost.length()-1).split(",");

                // All 31 slots are written in every month, so a February file still has rows
                // numbered up to 31.
                for (int i = 0; i < 31; i++) {
                    Double v = Double.parseDouble(thismonthdata[i])/1000;
                    Double c = Double.parseDouble(thismonthcostdata[i])/1000000;
                    csv.write(ptxt.getProperty("electricity") + user.csvFieldSep + Integer.toString(i+1) + user.csvFieldSep + df.format(v) + user.csvFieldSep + df.format(c) + "\r\n");
                }
            }
            
            /*
             * Gas
             */
            if (Double.parseDouble(gasData.get("thismonthtotalenergy")) > 0 || Double.parseDouble(gasData.get("lastmonthtotalenergy")) > 0) {
                partialData = user.meterPartialView(t, -4, -4);
                
                String thismonth = partialData.get("thismonth");
                String[] thismonthdata = thismonth.substring(1, thismonth.length()-1).split(",");
                String thismonthcost = partialData.get("thismonthcost");
                String[] thismonthcostdata = thismonthcost.substring(1, thismonthcost.length()-1).split(",");

                for (int i = 0; i < 31; i++) {
                    Double v = Double.parseDouble(thismonthdata[i])/1000;
                    Double c = Double.parseDouble(thismonthcostdata[i])/1000000;
                    csv.write(ptxt.getProperty("gas") + user.csvFieldSep + Integer.toString(i+1) + user.csvFieldSep + df.format(v) + user.csvFieldSep + df.format(c) + "\r\n");
                }
            }
            
            /*
             * Water
             */
            if (Double.parseDouble(waterData.get("thismonthtotalenergy")) > 0 || Double.parseDouble(waterData.get("lastmonthtotalenergy")) > 0) {
                partialData = user.meterPartialView(t, -3, -3);
                
                String thismonth = partialData.get("thismonth");
                String[] thismonthdata = thismonth.substring(1, thismonth.length()-1).split(",");
                String thismonthcost = partialData.get("thismonthcost");
                String[] thismonthcostdata = thismonthcost.substring(1, thismonthcost.length()-1).split(",");

                for (int i = 0; i < 31; i++) {
                    Double v = Double.parseDouble(thismonthdata[i])/1000;
                    Double c = Double.parseDouble(thismonthcostdata[i])/1000000;
                    csv.write(ptxt.getProperty("water") + user.csvFieldSep + Integer.toString(i+1) + user.csvFieldSep + df.format(v) + user.csvFieldSep + df.format(c) + "\r\n");
                }
            }
            
            // As in the yearly CSV, closing flushes the writer before the bytes are taken.
            csv.close();
        
            return baos.toByteArray();
        } catch (Exception e) {
            user.errorLog("montlyReport Exception: " + e);
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Writes twelve month rows per requested sensor, each with id, name, load label, value and
     * cost. A sensor whose view is null (an unknown id) gets no rows, as in the PDF.
     */
    public static byte[] annualSensorsReportCSV(int year, int[] sensors) {
        Hashtable<Integer,String> loadnames = new Hashtable<Integer,String>();
        Vector<Hashtable<String,String>> deviceData = new Vector<Hashtable<String,String>>();
        DecimalFormat df;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BufferedWriter csv = null;
        
        df = new DecimalFormat("0.##");
        if (user.csvFieldSep != ',') df.setDecimalFormatSymbols(new DecimalFormatSymbols(user.locale));
        
        try {
            PreparedStatement pstmt = user.databaseConnection.prepareStatement("select loadid, name from loads");
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                loadnames.put(rs.getInt(1), rs.getString(2));
            }
            rs.close();
            String energycurrency = user.varGet("energycurrency!");
        
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.MONTH, 11);
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);
            long t = cal.getTimeInMillis();
            
            pstmt.close();
            for (int i = 0; i < sensors.length; i++) {
                // All views are fetched before writing begins, and deviceData stays aligned with
                // sensors by index.
                Hashtable<String,String> d = user.energyView(t, sensors[i]);
                deviceData.add(d);
            }
          
            csv = new BufferedWriter(new OutputStreamWriter(baos, "UTF-8"));
	        csv.write(new String(user.BOM, "UTF-8"));
	        csv.write("ID" + user.csvFieldSep + "Name" + user.csvFieldSep + "Load" + user.csvFieldSep + "Month" + user.csvFieldSep + "Value (kWh / m3)" + user.csvFieldSep + "Cost (" + energycurrency + ")\r\n");

            /*
             * Sensors
             */
            for (int i = 0; i < sensors.length; i++) {
                Hashtable<String,String> data = deviceData.get(i);
                if (data == null) continue;

                String thisyear = data.get("thisyear");
                String[] thisyeardata = thisyear.substring(1, thisyear.length()-1).split(",");
                String thisyearcost = data.get("thisyearcost");
                String[] thisyearcostdata = thisyearcost.substring(1, thisyearcost.length()-1).split(",");
                
                String load;
                // The load label follows the same id rules as the PDF pages, but filterLoadNames
                // is called with false here.
                SensorCache sensor = Polling.sensorGet(sensors[i]);
                switch (sensor.loadid) {
                    case -3:
                        load = ptxt.getProperty("water");
                        break;
                    case -4:
                        load = ptxt.getProperty("gas");
                        break;
                    case -1:
                        load = ptxt.getProperty("others");
                        break;
                    default:
                        load = DataProcessor.filterLoadNames(loadnames.get(sensor.loadid), false);
                }

                for (int m = 0; m < 12; m++) {
                    Double v = Double.parseDouble(thisyeardata[m])/1000;
                    Double c = Double.parseDouble(thisyearcostdata[m])/1000000;
                    
                    // The first column holds sensor.sensorid from the cached sensor, and the value
                    // and cost use the same 1000 and 1,000,000 divisors as the summary CSV.
                    csv.write(Integer.toString(sensor.sensorid) + user.csvFieldSep + sensor.name + user.csvFieldSep + load + user.csvFieldSep + Integer.toString(m+1) + user.csvFieldSep + df.format(v) + user.csvFieldSep + df.format(c) + "\r\n");
                }
            }
            
            csv.close();
        
            return baos.toByteArray();
        } catch (Exception e) {
            user.errorLog("annualSensorsReport Exception: " + e);
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Daily per-sensor CSV: the same columns with Day in place of Month, and 31 rows per sensor
     * whatever the month's length.
     */
    public static byte[] montlySensorsReportCSV(int year, int month, int[] sensors) {
        Hashtable<Integer,String> loadnames = new Hashtable<Integer,String>();
        Vector<Hashtable<String,String>> deviceData = new Vector<Hashtable<String,String>>();
        DecimalFormat df;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BufferedWriter csv = null;
        
        df = new DecimalFormat("0.##");
        if (user.csvFieldSep != ',') df.setDecimalFormatSymbols(new DecimalFormatSymbols(user.locale));
        
        try {
            PreparedStatement pstmt = user.databaseConnection.prepareStatement("select loadid, name from loads");
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                loadnames.put(rs.getInt(1), rs.getString(2));
            }
            rs.close();
            String energycurrency = user.varGet("energycurrency!");
        
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.MONTH, month - 1);
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);
            long t = cal.getTimeInMillis();
            
            pstmt.close();
            for (int i = 0; i < sensors.length; i++) {
                // Views for all sensors are collected first; a sensor whose view is null gets no rows.
                Hashtable<String,String> d = user.energyView(t, sensors[i]);
                deviceData.add(d);
            }
          
            csv = new BufferedWriter(new OutputStreamWriter(baos, "UTF-8"));
	        csv.write(new String(user.BOM, "UTF-8"));
	        csv.write("ID" + user.csvFieldSep + "Name" + user.csvFieldSep + "Load" + user.csvFieldSep + "Day" + user.csvFieldSep + "Value (kWh / m3)" + user.csvFieldSep + "Cost (" + energycurrency + ")\r\n");

            /*
             * Sensors
             */
            for (int i = 0; i < sensors.length; i++) {
                Hashtable<String,String> data = deviceData.get(i);
                if (data == null) continue;

                String thismonth = data.get("thismonth");
                String[] thismonthdata = thismonth.substring(1, thismonth.length()-1).split(",");
                String thismonthcost = data.get("thismonthcost");
                String[] thismonthcostdata = thismonthcost.substring(1, thismonthcost.length()-1).split(",");
                
                String load;
                SensorCache sensor = Polling.sensorGet(sensors[i]);
                switch (sensor.loadid) {
                    case -3:
                        load = ptxt.getProperty("water");
                        break;
                    case -4:
                        load = ptxt.getProperty("gas");
                        break;
                    case -1:
                        load = ptxt.getProperty("others");
                        break;
                    default:
                        load = DataProcessor.filterLoadNames(loadnames.get(sensor.loadid), false);
                }

                for (int d = 0; d < 31; d++) {
                    Double v = Double.parseDouble(thismonthdata[d])/1000;
                    Double c = Double.parseDouble(thismonthcostdata[d])/1000000;
                    
                    csv.write(Integer.toString(sensor.sensorid) + user.csvFieldSep + sensor.name + user.csvFieldSep + load + user.csvFieldSep + Integer.toString(d+1) + user.csvFieldSep + df.format(v) + user.csvFieldSep + df.format(c) + "\r\n");
                }
            }
            
            csv.close();
        
            return baos.toByteArray();
        } catch (Exception e) {
            user.errorLog("montlySensorsReport Exception: " + e);
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Builds the reports selected by the autoreport user variables and mails them all in one
     * message to autoreportaddress!. Nothing is sent unless the address is non-empty and summary
     * or detailed reports are enabled. All exceptions are caught and logged, and the profiling line and
     * the flag reset run afterwards either way.
     */
    public static void emailReporter() {
        // Start time for the profiling log line written at the end.
        long t = System.currentTimeMillis();
        
        // A call that arrives while another is running returns here, before logging or sending.
        if (emailReporterSemaphore) return;
        emailReporterSemaphore = true;
        
        try {
            String address = user.varGet("autoreportaddress!");
            boolean summary = Boolean.parseBoolean(user.varGet("autoreportsummary!"));
            boolean detailed = Boolean.parseBoolean(user.varGet("autoreportdetailed!"));
            // Boolean.parseBoolean treats anything other than "true" in any letter case as false,
            // so unset flags turn their reports off.
            if (address.length() > 0 && (summary || detailed)) {
                Vector<String> names = new Vector<String>();
                Vector<byte[]> data = new Vector<byte[]>();
                boolean monthly = Boolean.parseBoolean(user.varGet("autoreportmonthly!"));
                boolean yearly = Boolean.parseBoolean(user.varGet("autoreportyearly!"));
                boolean pdf = Boolean.parseBoolean(user.varGet("autoreportpdf!"));
                boolean csv = Boolean.parseBoolean(user.varGet("autoreportcsv!"));
                String sensors = user.varGet("autoreportsensors!");
                
                // reports cover the month of the previous day
                Calendar cal = Calendar.getInstance();
                // Midnight today minus 24 hours lands on the previous day, and setting day 1 then
                // fixes that day's month. Run on the first day of a month, the reports cover the
                // month before; on the first day of January they also cover the previous year.
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                cal.setTimeInMillis(cal.getTimeInMillis() - 86400000);
                cal.set(Calendar.DAY_OF_MONTH, 1);
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH) + 1;
                
                // Each enabled format adds a file name and its bytes at the same index, keeping
                // names and data parallel. A report that failed adds null bytes under its name.
                if (summary) {
                    if (yearly) {
                        if (pdf) {
                            // File names carry the year; monthly names add the month without zero
                            // padding, so month 3 gives "-3", not "-03".
                            names.add("yearly-report_" + year + ".pdf");
                            data.add(annualReportPDF(year));
                        }
                        if (csv) {
                            names.add("yearly-report_" + year + ".csv");
                            data.add(annualReportCSV(year));
                        }
                    }
                    if (monthly) {
                        if (pdf) {
                            names.add("monthly-report_" + year + "-" + month + ".pdf");
                            data.add(montlyReportPDF(year, month));
                        }
                        if (csv) {
                            names.add("monthly-report_" + year + "-" + month + ".csv");
                            data.add(montlyReportCSV(year, month));
                        }
                    }
                }
                
                if (detailed) {
                    int[] ids;
                    // "all" takes every key of Polling.sensorCache, "none" gives no ids, and
                    // anything else is parsed as a comma list. A non-numeric entry throws, and no
                    // mail is sent at all.
                    if (sensors.equals("all")) {
                        ids = new int[Polling.sensorCache.size()];
                        int i = 0;
                        Enumeration<Integer> e = Polling.sensorCache.keys();
                        while (e.hasMoreElements()) ids[i++] = e.nextElement();
                    } else if (!sensors.equals("none")) {
                        String[] sa = sensors.split(",");
                        ids = new int[sa.length];
                        for (int i = 0; i < ids.length; i++) ids[i] = Integer.parseInt(sa[i]);
                    } else {
                        ids = new int[0];
                    }

                    // With no ids the detailed reports are skipped, but any summary files already
                    // collected are still sent.
                    if (ids.length > 0) {
                        if (yearly) {
                            if (pdf) {
                                names.add("detailed-yearly-report_" + year + ".pdf");
                                data.add(annualSensorsReportPDF(year, ids));
                            }
                            if (csv) {
                                names.add("detailed-yearly-report_" + year + ".csv");
                                data.add(annualSensorsReportCSV(year, ids));
                            }
                        }
                        if (monthly) {
                            if (pdf) {
                                names.add("detailed-monthly-report_" + year + "-" + month + ".pdf");
                                data.add(montlySensorsReportPDF(year, month, ids));
                            }
                            if (csv) {
                                names.add("detailed-monthly-report_" + year + "-" + month + ".csv");
                                data.add(montlySensorsReportCSV(year, month, ids));
                            }
                        }
                    }
                }
            
                // The mail is sent even when names is empty, e.g. detailed-only with sensor list
                // none; it then carries an empty text body.
                sendMail(address, ptxt.getProperty("reportsemailsubject"), names, data);
            }
        } catch (Exception e) { user.errorLog("emailReporter Exception: " + e); }
        
        // The timing is logged even when nothing was sent, as long as the semaphore check passed.
        user.messageLog("PROFILING: EMAILREPORTER [" + (System.currentTimeMillis()-t) + "]");
        
        // The flag is cleared after the catch, so a failed run does not block later ones.
        emailReporterSemaphore = false;
    }
    
    /**
     * Loads an image file from the versioned resource folder, decodes it with ImageIO, wraps it as
     * a PDF image and draws it scaled to width x height at x, y in page points, with PDF's origin
     * at the bottom left. A missing or unreadable file throws to the caller.
     */
    private static void drawImage(PDDocument document, PDPageContentStream stream, String name, float x, float y, float width, float height) throws Exception {
        RaldabexFile f = new RaldabexFile("plugins/wsmeasure/resources/pdf/" + version, name);
        ByteArrayInputStream bis = new ByteArrayInputStream(f.getBytes());
        PDXObjectImage imageobj = new PDPixelMap(document, ImageIO.read(bis));
        stream.drawXObject(imageobj, x, y, width, height);
        imageobj.clear();
    }

    /**
     * Same drawing step for an image already in memory; it is used for the rendered pie.
     */
    private static void drawImage(PDDocument document, PDPageContentStream stream, BufferedImage image, float x, float y, float width, float height) throws Exception {
        PDXObjectImage imageobj = new PDPixelMap(document, image);
        stream.drawXObject(imageobj, x, y, width, height);
        imageobj.clear();
    }
    
    /**
     * Draws one line of text at the given size, white when negative is true and black otherwise.
     * align 1 centres on x, 2 right-aligns at x, and any other value starts at x. Width is size
     * times the font's glyph width in thousandths, truncated to int before halving: a 2000-unit
     * string at size 10 is 20 points wide, so centred text starts at x - 10.
     */
    private static void drawText(PDDocument document, PDPageContentStream stream, String text, float size, float x, float y, int align, boolean negative) throws Exception {
        if (negative) {
            // The fill colour is also the text colour, and it stays set on the stream after the
            // call.
            stream.setNonStrokingColor(255,255,255);
        } else {
            stream.setNonStrokingColor(0,0,0);
        }
        stream.beginText();
        stream.setFont(font, size);
        switch (align) {
            case 1:
                stream.setTextTranslation(x - (int)(size * font.getStringWidth(text) / 1000f) / 2, y);
                break;
            case 2:
                stream.setTextTranslation(x - (int)(size * font.getStringWidth(text) / 1000f), y);
                break;
            default:
                stream.setTextTranslation(x, y);
        }
        stream.drawString(text);
        stream.endText();
    }
    
    /**
     * Appends an A4 page, opens its content stream and draws the footer: the logo at the bottom
     * left, the document name centred at x 298, and the page number right-aligned at x 585. The
     * caller owns the returned stream and must close it before saving.
     */
    private static PDPageContentStream addPage(PDDocument document, String name, int number) throws Exception {
        PDPage page = new PDPage(PDPage.PAGE_SIZE_A4);
        document.addPage(page);
        PDPageContentStream content = new PDPageContentStream(document, page);
        drawImage(document, content, "logo.png", 0, 5, 72, 20);
        drawText(document, content, name, 10, 298, 10, 1, false);
        drawText(document, content, Integer.toString(number), 10, 585, 10, 2, false);
        return content;
    }
    
    /**
     * Draws a cost-share pie for the three commodities. The slice commands are built as text and
     * rendered by Graphics.draw2D into a 600 x 600 JPEG, which is placed at x, y scaled to width x
     * height. Labels and percentages are then drawn over it as PDF text.
     */
    private static void drawEnergyPie(PDDocument document, PDPageContentStream stream, float x, float y, float width, float height, double electricity, double gas, double water) throws Exception {
        StringBuffer code = new StringBuffer();
        long earc, garc, warc;
        long eang = 0, gang = 0, wang = 0;
        // Label angles closer than this many degrees are pushed apart below.
        final int ANG_DIST_MIN = 30;
        
        DecimalFormat df = new DecimalFormat("0.#");
        
        // All-zero input would divide by zero in the share calculation, so nothing is drawn.
        if (electricity == 0 && gas == 0 && water == 0) return;
        
        // Arcs are whole degrees, and water takes the rounding remainder, so the three always sum
        // to 360. Costs of 50, 30 and 20 give 180, 108 and 72.
        earc = Math.round(360 * electricity / (electricity + gas + water));
        garc = Math.round(360 * gas         / (electricity + gas + water));
        warc = 360 - earc - garc;
        
        // Slices chain from 90 with negative sweeps: electricity spans 90 down to 90 - earc, gas
        // continues from there, and water finishes the circle. Each label angle is the middle of
        // its slice, e.g. 90 - 180/2 = 0 for a 180-degree electricity arc.
        if (earc != 0) {
            code.append("arc(0,0,600,600,90,-" + earc + ",'pie','255,255,255','213,113,68');");
            eang = 90 - earc/2;
        }
        if (garc != 0) {
            code.append("arc(0,0,600,600," + (90 - earc) + ",-" + garc + ",'pie','255,255,255','125,142,70');");
            gang = 90 - earc - garc/2;
            // If the gas label is under 30 degrees from the electricity label, it is moved by the
            // shortfall. Slices of 20 and 20 put the labels at 80 and 60, 20 apart, so gas moves
            // by 10 to 50.
            if (angleDiff(eang, gang) < ANG_DIST_MIN) {
                gang -= ANG_DIST_MIN - angleDiff(eang, gang);
            }
        }
        if (warc != 0) {
            code.append("arc(0,0,600,600," + (90 - earc - garc) + ",-" + warc + ",'pie','255,255,255','96,147,208');");
            wang = 90 - earc - garc - warc/2;
            // Water is checked against gas first, and the correction d = (30 - diff)/2 is applied
            // to both labels in opposite directions. Only otherwise is it checked against
            // electricity, moving each label by half the shortfall. Arcs of 320, 20 and 20 put gas
            // at -240 and water at -260, 20 apart, so d is 5 and they become -235 and -265.
            if (angleDiff(gang, wang) < ANG_DIST_MIN) {
                long d = (ANG_DIST_MIN - angleDiff(gang, wang))/2;
                wang -= d;
                gang += d;
            } else if (angleDiff(eang, wang) < ANG_DIST_MIN) {
                long d = (ANG_DIST_MIN - angleDiff(eang, wang))/2;
                wang += d;
                eang -= d;
            }
        }
        // A full white circle is the last command in the list, drawn over the middle of the
        // slices.
        code.append("arc(150,150,300,300,0,360,'pie','255,255,255','255,255,255');");
        
        // Graphics.draw2D returns encoded image bytes, which ImageIO decodes back into a
        // BufferedImage for drawImage.
        InputStream in = new ByteArrayInputStream(Graphics.draw2D(600, 600, code.toString(), "jpeg"));
        BufferedImage image = ImageIO.read(in);
        
        drawImage(document, stream, image, x, y, width, height);
        
        // labels are placed on a circle slightly larger than the pie, at each slice's mid angle
        if (earc != 0) {
            // Labels sit on a circle of radius (width + 50) / 2, and the -25 shift centres that
            // circle on the pie. With width 200 and an angle of 90, xt = x + 100 and yt = y + 225,
            // 25 points above the image.
            float xt = (float)(x + (Math.cos(Math.toRadians(eang)) + 1) * (width+50)/2 - 25);
            float yt = (float)(y + (Math.sin(Math.toRadians(eang)) + 1) * (height+50)/2 - 25);
            drawText(document, stream, ptxt.getProperty("electricity"), 14, xt, yt+10, 1, false);
            // The percentage is the arc in degrees divided by 3.6 with one optional decimal, so
            // 108 degrees shows 30%.
            drawText(document, stream, df.format(((double)earc)/3.6) + "%", 18, xt, yt-10, 1, false);
        }
        if (garc != 0) {
            float xt = (float)(x + (Math.cos(Math.toRadians(gang)) + 1) * (width+50)/2 - 25);
            float yt = (float)(y + (Math.sin(Math.toRadians(gang)) + 1) * (height+50)/2 - 25);
            drawText(document, stream, ptxt.getProperty("gas"), 14, xt, yt+10, 1, false);
            drawText(document, stream, df.format(((double)garc)/3.6) + "%", 18, xt, yt-10, 1, false);
        }
        if (warc != 0) {
            float xt = (float)(x + (Math.cos(Math.toRadians(wang)) + 1) * (width+50)/2 - 25);
            float yt = (float)(y + (Math.sin(Math.toRadians(wang)) + 1) * (height+50)/2 - 25);
            drawText(document, stream, ptxt.getProperty("water"), 14, xt, yt+10, 1, false);
            drawText(document, stream, df.format(((double)warc)/3.6) + "%", 18, xt, yt-10, 1, false);
        }
    }
    
    /**
     * Angular distance used to space labels. Negative inputs get 360 added once. When the two
     * angles fall on different sides of 180, the complement 360 - |a - b| is returned, otherwise
     * |a - b|. For example, 10 and -10 become 10 and 350, giving 20.
     */
    private static long angleDiff(long a, long b) {
        if (a < 0) a += 360;
        if (b < 0) b += 360;
        if ((a <= 180) ^ (b <= 180)) return 360 - Math.abs(a-b);
        else                         return     Math.abs(a-b);
    }
    
    /**
     * Draws a grid table with centred cell text; rows share height / lines and columns share width
     * / columns, and row 0 is at the top. data_rows, when given, limits how many rows are laid out
     * and drawn. header_rows of 2 shade the top row dark and the second a lighter grey, and any
     * other positive count shades that many rows dark. Header rows and columns get white text, and
     * null or empty cells are skipped.
     */
    private static void drawMatrix(PDDocument document, PDPageContentStream stream, float x, float y, float width, float height, String[][] data, Integer data_rows, int header_rows, int header_cols) throws Exception {
        final int FONT_SIZE = 10;
        
        // Column count and widths come from row 0; each row's own length bounds its text loop.
        int columns = data[0].length;
        int lines = data_rows == null ? data.length : data_rows;
        float lineheight = height / lines;
        float columnwidth = width / columns;
        
        stream.setNonStrokingColor(0,0,0);
        // lines + 1 horizontal and columns + 1 vertical lines outline every cell.
        for (int i = 0; i <= lines; i++) {
            stream.drawLine(x,y + i*lineheight, x+width,y + i*lineheight);
        }
        for (int i = 0; i <= columns; i++) {
            stream.drawLine(x + i*columnwidth,y, x + i*columnwidth,y+height);
        }

        if (header_rows == 2) {
            stream.setNonStrokingColor(64,64,64);
            stream.fillRect(x,y+height-lineheight, width,lineheight);
            stream.setNonStrokingColor(128,128,128);
            stream.fillRect(x,y+height-2*lineheight, width,lineheight);
        } else if (header_rows > 0) {
            stream.setNonStrokingColor(64,64,64);
            stream.fillRect(x,y+height-header_rows*lineheight, width,header_rows*lineheight);
        }
        if (header_cols > 0) {
            stream.setNonStrokingColor(64,64,64);
            stream.fillRect(x,y, columnwidth*header_cols,height);
        }

        for (int r = 0; r < lines; r++) {
            for (int c = 0; c < data[r].length; c++) {
                if (data[r][c] != null && data[r][c].length() > 0) {
                    // The text baseline sits FONT_SIZE/3 (integer 3) below the row centre to
                    // approximate vertical centring. The top row of an 80-high table at y 300 with
                    // 16-point rows gets its text at 300 + 80 - 8 - 3 = 369.
                    drawText(document, stream, data[r][c], FONT_SIZE, x+columnwidth*c+columnwidth/2, y+height-lineheight*r-lineheight/2-FONT_SIZE/3, 1, (r < header_rows || c < header_cols));
                }
            }
        }
    }
    
    /**
     * Draws the title box at the top of the page: a dark 590 x 26 rectangle, a white one inset by
     * about one to two points, and the text centred at x 298 in size 16.
     */
    private static void drawTitle(PDDocument document, PDPageContentStream stream, String text) throws Exception {
        stream.setNonStrokingColor(64,64,64);
        stream.fillRect(2,792, 590,26);
        stream.setNonStrokingColor(255,255,255);
        stream.fillRect(3,794, 587,23);
        drawText(document, stream, text, 16, 298, 800, 1, false);
    }
    
    /**
     * Plots one bar per value, with y-axis ticks and x labels. The left 80 points hold the tick
     * labels and the bottom margin holds the x labels, and bars scale so the largest value reaches
     * the height minus that margin. colors and crop may be null, meaning the default colour and
     * full width. Labels loop over xlabels while bars loop over values.
     */
    private static void drawBarChart(PDDocument document, PDPageContentStream stream, float x, float y, float width, float height, double[] values, String[] colors, String[] xlabels, float[] crop, String unit, boolean alternatexlabels) throws Exception {
        final int FONT_SIZE = 10;
        final int LABEL_X_MARGIN = 80;
        final int LABEL_Y_MARGIN = alternatexlabels ? 20 : 10;
        final int Y_DIVISION_HEIGHT = 50;
        int yDivHeight = Y_DIVISION_HEIGHT;
    
        float itemwidth = (width - LABEL_X_MARGIN) / values.length;
        
        double maxValue = 0;
        for (int i = 0; i < values.length; i++) if (maxValue < values[i]) maxValue = values[i];
        
        // The tick count is height / 50 rounded down, and the step is then stretched to fill the
        // height: 170 gives 3 divisions of 56 points. The height must be at least 50, or the
        // second division throws.
        int ydivisions = (int)height / yDivHeight;
        yDivHeight = (int)height / ydivisions;
        
        stream.setNonStrokingColor(0,0,0);
        stream.drawLine(x+LABEL_X_MARGIN,y+LABEL_Y_MARGIN, x+width,y+LABEL_Y_MARGIN);
        stream.drawLine(x+LABEL_X_MARGIN,y+LABEL_Y_MARGIN, x+LABEL_X_MARGIN,y+height);
        
        stream.setStrokingColor (128,128,128);
        for (int i = 1; i < ydivisions; i++) {
            float yd = y+LABEL_Y_MARGIN+i*yDivHeight;
            stream.drawLine(x+LABEL_X_MARGIN,yd, x+width,yd);
            // Tick labels show maxValue scaled by the tick's share of the full height,
            // right-aligned 16 points left of the axis and formatted with the chart's unit.
            drawText(document, stream, energyFormatter(maxValue*i*yDivHeight/height, 2, unit), FONT_SIZE, x+LABEL_X_MARGIN-1.6f*FONT_SIZE,yd-FONT_SIZE/2, 2, false);
        }
        drawText(document, stream, energyFormatter(maxValue, 2, unit), FONT_SIZE, x+LABEL_X_MARGIN-1.6f*FONT_SIZE,y+height-FONT_SIZE/2, 2, false);

        stream.setNonStrokingColor(0,0,0);
        for (int i = 0; i < xlabels.length; i++) {
            if (xlabels[i] != null && xlabels[i].length() > 0) {
                // Labels are centred under their slot; with alternatexlabels, odd slots sit 10
                // points higher than even ones.
                drawText(document, stream, xlabels[i], FONT_SIZE, x + LABEL_X_MARGIN + itemwidth*i + itemwidth/2, alternatexlabels && i%2!=0 ? y+LABEL_Y_MARGIN/2 : y, 1, false);
            }
        }
        
        for (int i = 0; i < values.length; i++) {
            // Skipping values of zero or less also means an all-zero series never divides by
            // maxValue.
            if (values[i] > 0) {
                // Bar height is proportional to the largest value: with height 200 and a 10-point
                // margin, the largest bar is 190 points and one at half the maximum is 95.
                double yd = (height - LABEL_Y_MARGIN) * values[i] / maxValue;
                if (colors == null || colors[i] == null) {
                    stream.setNonStrokingColor(199,77,49);
                } else {
                    String[] sa = colors[i].split(",");
                    stream.setNonStrokingColor(Integer.parseInt(sa[0]),Integer.parseInt(sa[1]),Integer.parseInt(sa[2]));
                }
                // Bars start 15% into their slot and are the slot width divided by 1.3, about 77%,
                // wide; a crop factor of 0.5 halves that.
                stream.fillRect(x+LABEL_X_MARGIN+itemwidth*i + 0.15f*itemwidth, y+LABEL_Y_MARGIN, crop == null ? itemwidth/1.3f : crop[i]*itemwidth/1.3f, (float)yd);
            }
        }
    }
    
    /**
     * Draws a 190 x 70 box comparing two cost strings of the form "number" or "number currency".
     * It shows the percentage change and the difference, using the currency of the current figure.
     * "120 EUR" against "100 EUR" prints "20 %" and "20 EUR"; a last value of 0 prints "--"
     * instead of the percentage.
     */
    private static void drawEnergyConsumptionDeltaBox(PDDocument document, PDPageContentStream stream, float x, float y, String thiscost, String lastcost) throws Exception {
        float WIDTH = 190;
        float HEIGHT = 70;
    
        // Five corners, the last repeating the first, close the outline polygon.
        float rx[] = {x,x+WIDTH,x+WIDTH,x,x};
        float ry[] = {y,y,y+HEIGHT,y+HEIGHT,y};

        DecimalFormat df1 = new DecimalFormat("0.#");
        int i;
        String currency;
        double thiscostvalue;
        if ((i = thiscost.indexOf(' ')) == -1) {
            thiscostvalue = Double.parseDouble(thiscost);
            currency = "";
        } else {
            thiscostvalue = Double.parseDouble(thiscost.substring(0,i));
            currency = thiscost.substring(i+1);
        }
        double lastcostvalue;
        if ((i = lastcost.indexOf(' ')) == -1) {
            lastcostvalue = Double.parseDouble(lastcost);
        } else {
            lastcostvalue = Double.parseDouble(lastcost.substring(0,i));
        }
        
        stream.setStrokingColor(0,0,0);
        stream.drawPolygon(rx,ry);
        drawImage(document, stream, "money.png", x + WIDTH - 50, y+10, 40, 40);
        drawText(document, stream, ptxt.getProperty("energyconsumption") + ":", 10, x + 70, y + HEIGHT - 20, 1, false);
        drawText(document, stream, lastcostvalue == 0 ? "--" : df1.format(100*(thiscostvalue/lastcostvalue - 1)) + " %", 12, x + 70, y + HEIGHT - 40, 1, false);
        drawText(document, stream, df1.format(thiscostvalue - lastcostvalue) + " " + currency, 12, x + 70, y + HEIGHT - 60, 1, false);
    }
    
    /**
     * Draws a 190 x 70 box with the energy difference divided by CO2_TO_WH and truncated toward
     * zero. 10000 Wh more prints 5 kg eq CO2, and 10000 Wh less prints -5.
     */
    private static void drawCO2ConsumptionDeltaBox(PDDocument document, PDPageContentStream stream, float x, float y, double thisenergy, double lastenergy) throws Exception {
        float WIDTH = 190;
        float HEIGHT = 70;
    
        float rx[] = {x,x+WIDTH,x+WIDTH,x,x};
        float ry[] = {y,y,y+HEIGHT,y+HEIGHT,y};
        
        stream.setStrokingColor(0,0,0);
        stream.drawPolygon(rx,ry);
        drawImage(document, stream, "leaf.png", x + WIDTH - 50, y+10, 40, 40);
        drawText(document, stream, ptxt.getProperty("co2consumption") + ":", 10, x + 70, y + HEIGHT - 20, 1, false);
        drawText(document, stream,(long)((thisenergy - lastenergy) / CO2_TO_WH) + " kg eq CO2", 12, x + 70, y + HEIGHT - 50, 1, false);
    }
    
    /**
     * Scales a value to a metric prefix and adds the unit: no prefix below 1000, then k, M, G, T
     * and P in steps of 1000, and from 10^18 up a "?" with no scaling. Negative values always take
     * the first branch, so they never get a prefix. DecimalFormat caps the decimals and groups
     * digits by the default locale; any "." is then replaced by user.csvDecimalSep. For example,
     * 1234567 with 2 decimals gives "1.23 MWh".
     */
    private static String energyFormatter(double value, int decimals, String unit) {
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(decimals);
        String prefix;
        if (value < 1000) {
            prefix = "";
        } else if (value < 1000000) {
            prefix = "k";
            value = value / 1000;
        } else if (value < 1000000000) {
            prefix = "M";
            value = value / 1000000;
        } else if (value < 1000000000000l) {
            prefix = "G";
            value = value / 1000000000;
        } else if (value < 1000000000000000l) {
            prefix = "T";
            value = value / 1000000000000l;
        } else if (value < 1000000000000000000l) {
            prefix = "P";
            value = value / 1000000000000000l;
        } else {
            prefix = "?";
        }
        return df.format(value).replace('.', user.csvDecimalSep) + " " + prefix + unit;
    }
    
    /**
     * Returns the m3 text alone when m3ToWh is 0. Otherwise it returns the m3 text, a dash, and
     * the value times m3ToWh formatted in Wh.
     */
    private static String energyFormatterGas(double value, int decimals, double m3ToWh) {
        if (m3ToWh == 0) return energyFormatter(value, decimals, "m3");
        return energyFormatter(value, decimals, "m3") + " - " + energyFormatter(value * m3ToWh, decimals, "Wh");
    }
    
    /**
     * Splits a "number currency" string at its first space, where no space means no currency. It
     * then scales and formats the number like energyFormatter, putting the prefix before the
     * currency: "2500 EUR" with 2 decimals gives "2.5 kEUR".
     */
    private static String costFormatter(String valuestring, int decimals) {
        DecimalFormat df = new DecimalFormat();
        String currency;
        Double value;
        int i;
        if ((i = valuestring.indexOf(' ')) == -1) {
            value = Double.parseDouble(valuestring);
            currency = "";
        } else {
            value = Double.parseDouble(valuestring.substring(0, i));
            currency = valuestring.substring(i+1);
        }
        df.setMaximumFractionDigits(decimals);
        String prefix;
        if (value < 1000) {
            prefix = "";
        } else if (value < 1000000) {
            prefix = "k";
            value = value / 1000;
        } else if (value < 1000000000) {
            prefix = "M";
            value = value / 1000000;
        } else if (value < 1000000000000l) {
            prefix = "G";
            value = value / 1000000000;
        } else if (value < 1000000000000000l) {
            prefix = "T";
            value = value / 1000000000000l;
        } else if (value < 1000000000000000000l) {
            prefix = "P";
            value = value / 1000000000000000l;
        } else {
            prefix = "?";
        }
        return df.format(value).replace('.', user.csvDecimalSep) + " " + prefix + currency;
    }
    
    /**
     * Sends one message per recipient in to, each attachment preceded by a short text part.
     * Returns -1 for an invalid address or an unexpected error, 1 if at least one send succeeded,
     * and 0 if every attempt failed. With SmtpHostName set, it connects there with the chosen
     * port, TLS mode and optional login. Without it, it delivers to the recipient domain's MX
     * hosts in preference order, or to a host named after a colon in the domain.
     */
    public static int sendMail(String to, String subject, Vector<String> names, Vector<byte[]> data, String SmtpHostName, Integer SmtpHostPort, String SmtpHostSSL, String SmtpHostUser, String SmtpHostPassword, String fromAddress) {
        Transport t = null;
        boolean sendError = true;
        try {
            final String SmtpHostUserFinal;
            final String SmtpHostPasswordFinal;
        
            String s = user.varGet("$smtpdebug");
            // Session debug output is on only when the user variable $smtpdebug is "true" in any
            // letter case.
            boolean SmtpDebug = s != null && s.equalsIgnoreCase("true");

            int SmtpHostSSLMode;
            // "true" selects an SSL socket from the start, "esmtp" selects STARTTLS, and anything
            // else, null included, means plain SMTP.
            if      ("true".equals(SmtpHostSSL))  SmtpHostSSLMode = 1;
            else if ("esmtp".equals(SmtpHostSSL)) SmtpHostSSLMode = 2;
            else                                  SmtpHostSSLMode = 0;

            // A missing port defaults by mode: 465, 587 or 25.
            if (SmtpHostPort == null) {
                switch (SmtpHostSSLMode) {
                    case 1:  SmtpHostPort = 465; break;
                    case 2:  SmtpHostPort = 587; break;
                    default: SmtpHostPort =  25; break;
                }
            }
        
            // Final copies let the anonymous Authenticator capture the credentials. A null user or
            // password throws here, and the method returns -1.
            SmtpHostUserFinal = new String(SmtpHostUser);
            SmtpHostPasswordFinal = new String(SmtpHostPassword);
        
            // Recipients are split on commas and spaces, and the empty pieces that doubled
            // separators produce are skipped.
            String[] recipients = to.split("[, ]");
            for (int x = 0; x < recipients.length; x++) {
                if (recipients[x].length() <= 0) continue;
                String[] ta = recipients[x].split("@");
                if (ta.length != 2 || ta[1].length() < 4) {
                    user.errorLog("sendMail - ERROR: to address is invalid");
                    return -1;
                }
                Object[] servers;
                if (SmtpHostName.length() == 0) {
                    // no SMTP server configured: deliver directly to the recipient domain's MX hosts, or to an explicit "domain:host"
                    String[] da = ta[1].split(":");
                    // A domain written as "domain:host" skips DNS and sends straight to host.
                    if (da.length != 2) {
                        Hashtable<String, String> env;
                        env = new Hashtable<String, String>();
                        // JNDI's DNS provider fetches the MX records. For a domain without any,
                        // attrs.get returns null, and the exception that follows returns -1.
                        env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
                        DirContext ictx = new InitialDirContext(env);

                        Attributes attrs = ictx.getAttributes(ta[1], new String[]{ "MX" });
                        Attribute attr = attrs.get("MX");
                        ictx.close();

                        NamingEnumeration<?> en = attr.getAll();
                        TreeMap<Integer, String> ns = new TreeMap<Integer, String>();
                        // Each record is split on a space into preference and host. The TreeMap
                        // orders hosts by ascending preference and the trailing dot is dropped;
                        // two records with the same preference keep only the last host read.
                        while (en.hasMore()) {
                            String[] sa = ((String)en.next()).split(" ");
                            ns.put(Integer.parseInt(sa[0]), sa[1].endsWith(".") ? sa[1].substring(0,sa[1].length()-1) : sa[1]);
                        }
                        servers = ns.values().toArray();
                    } else {
                        recipients[x] = ta[0] + "@" + da[0];
                        servers = new Object[1];
                        servers[0] = da[1];
                    }
                } else {
                    // A null entry stands for the configured server and selects the port, TLS and
                    // login branch in the loop below.
                    servers = new Object[1];
                    servers[0] = null;
                }
                // Servers are tried in order until one accepts the message. A failure is logged
                // only when Configuration.verboseLog is set, and the next server is tried.
                for (int i = 0; i < servers.length; i++) {
                    try {
                        Properties props = new Properties();
                        Session session;
                        // Direct delivery sets only the host, so JavaMail's default port is used,
                        // with no TLS or login.
                        if (servers[i] != null) {
                            props.setProperty("mail.smtp.host", (String)servers[i]);
                            session = Session.getInstance(props, null);
                        } else {
                            props.setProperty("mail.smtp.host", SmtpHostName);
                            props.setProperty("mail.smtp.port", Integer.toString(SmtpHostPort));
                            switch (SmtpHostSSLMode) {
                                case 1:
                                    props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                                    props.setProperty("mail.smtp.socketFactory.fallback", "false");
                                    break;
                                case 2:
                                    props.setProperty("mail.smtp.starttls.enable", "true");
                                    break;
                            }
                            // Authentication is turned on when either the user or the password is
                            // non-empty.
                            if (SmtpHostUser.length() > 0 || SmtpHostPassword.length() > 0) {
                                props.setProperty("mail.smtp.auth", "true");
                                session = Session.getInstance(props, new Authenticator() {
                                    protected PasswordAuthentication getPasswordAuthentication() {
                                        return new PasswordAuthentication(SmtpHostUserFinal, SmtpHostPasswordFinal);
                                    }
                                });
                            } else {
                                session = Session.getInstance(props, null);
                            }
                        }
                    
                        if (SmtpDebug) session.setDebug(true);

                        MimeMessage message = new MimeMessage(session);
                        message.setFrom(new InternetAddress(fromAddress));
                        // Each message addresses only this recipient, even when to lists several.
                        message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipients[x]));
                        message.setSubject(subject);
                        Multipart multipart = new MimeMultipart();
                    
                        // For every attachment, a text part holding a line break is added first,
                        // then the file as a part built from pre-encoded Base64 with its own
                        // headers. An attachment that fails to build is skipped silently, though
                        // its text part may already have been added.
                        for (int b = 0; b < data.size(); b++) {
                            try{
                                BodyPart part = new MimeBodyPart();
                                part.setText("\r\n");
                                multipart.addBodyPart(part);
                            
                                byte[] theData = data.elementAt(b);
                                InternetHeaders headers = new InternetHeaders();
                                headers.addHeader("Content-Type", "application/octet-stream");
                                headers.addHeader("Content-Disposition", "attachment; filename=" + names.elementAt(b));
                                headers.addHeader("Content-Transfer-Encoding", "base64");
                            
                                part = new MimeBodyPart(headers, encodeBase64String(theData).getBytes("UTF-8"));
                                multipart.addBodyPart(part);
                            } catch (Exception e) {}
                        }
                        // Without attachments the message is plain text with an empty body.
                        if (data.size() > 0) {
                            message.setContent(multipart);
                        } else {
                            message.setText("");
                        }

                        t = session.getTransport("smtp");
                        t.connect();

                        t.sendMessage(message, message.getAllRecipients());
                    
                        // sendError is never set back to true, so after any success the final
                        // result is 1.
                        sendError = false;
                        break;
                    } catch (Exception e) {
                        if (Configuration.verboseLog) user.errorLog("sendMail - ERROR: " + e.getMessage());
                    } finally {
                        // The transport used in this attempt is closed whether sending worked or
                        // not.
                        if (t != null) t.close();
                    }
                }
            }
        } catch (Exception e) {
            user.errorLog("sendMail - GENERIC ERROR: " + e);
            return -1;
        }
        return sendError ? 0 : 1;
    }
    
    /**
     * Same recipient checks, server choice and return codes as the attachment version, but the
     * body is the given plain text.
     */
    public static int sendMail(String to, String subject, String text, String SmtpHostName, Integer SmtpHostPort, String SmtpHostSSL, String SmtpHostUser, String SmtpHostPassword, String fromAddress) {
        Transport t = null;
        boolean sendError = true;
        try {
            final String SmtpHostUserFinal;
            final String SmtpHostPasswordFinal;
        
            String s = user.varGet("$smtpdebug");
            boolean SmtpDebug = s != null && s.equalsIgnoreCase("true");

            int SmtpHostSSLMode;
            if      ("true".equals(SmtpHostSSL))  SmtpHostSSLMode = 1;
            else if ("esmtp".equals(SmtpHostSSL)) SmtpHostSSLMode = 2;
            else                                  SmtpHostSSLMode = 0;

            if (SmtpHostPort == null) {
                switch (SmtpHostSSLMode) {
                    case 1:  SmtpHostPort = 465; break;
                    case 2:  SmtpHostPort = 587; break;
                    default: SmtpHostPort =  25; break;
                }
            }
        
            SmtpHostUserFinal = new String(SmtpHostUser);
            SmtpHostPasswordFinal = new String(SmtpHostPassword);
        
            String[] recipients = to.split("[, ]");
            for (int x = 0; x < recipients.length; x++) {
                if (recipients[x].length() <= 0) continue;
                String[] ta = recipients[x].split("@");
                if (ta.length != 2 || ta[1].length() < 4) {
                    user.errorLog("sendMail - ERROR: to address is invalid");
                    return -1;
                }
                Object[] servers;
                if (SmtpHostName.length() == 0) {
                    // no SMTP server configured: deliver directly to the recipient domain's MX hosts, or to an explicit "domain:host"
                    String[] da = ta[1].split(":");
                    if (da.length != 2) {
                        Hashtable<String, String> env;
                        env = new Hashtable<String, String>();
                        env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
                        DirContext ictx = new InitialDirContext(env);

                        Attributes attrs = ictx.getAttributes(ta[1], new String[]{ "MX" });
                        Attribute attr = attrs.get("MX");
                        ictx.close();

                        NamingEnumeration<?> en = attr.getAll();
                        TreeMap<Integer, String> ns = new TreeMap<Integer, String>();
                        while (en.hasMore()) {
                            String[] sa = ((String)en.next()).split(" ");
                            ns.put(Integer.parseInt(sa[0]), sa[1].endsWith(".") ? sa[1].substring(0,sa[1].length()-1) : sa[1]);
                        }
                        servers = ns.values().toArray();
                    } else {
                        recipients[x] = ta[0] + "@" + da[0];
                        servers = new Object[1];
                        servers[0] = da[1];
                    }
                } else {
                    servers = new Object[1];
                    servers[0] = null;
                }
                for (int i = 0; i < servers.length; i++) {
                    try {
                        Properties props = new Properties();
                        Session session;
                        if (servers[i] != null) {
                            props.setProperty("mail.smtp.host", (String)servers[i]);
                            session = Session.getInstance(props, null);
                        } else {
                            props.setProperty("mail.smtp.host", SmtpHostName);
                            props.setProperty("mail.smtp.port", Integer.toString(SmtpHostPort));
                            switch (SmtpHostSSLMode) {
                                case 1:
                                    props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                                    props.setProperty("mail.smtp.socketFactory.fallback", "false");
                                    break;
                                case 2:
                                    props.setProperty("mail.smtp.starttls.enable", "true");
                                    break;
                            }
                            if (SmtpHostUser.length() > 0 || SmtpHostPassword.length() > 0) {
                                props.setProperty("mail.smtp.auth", "true");
                                session = Session.getInstance(props, new Authenticator() {
                                    protected PasswordAuthentication getPasswordAuthentication() {
                                        return new PasswordAuthentication(SmtpHostUserFinal, SmtpHostPasswordFinal);
                                    }
                                });
                            } else {
                                session = Session.getInstance(props, null);
                            }
                        }
                    
                        if (SmtpDebug) session.setDebug(true);

                        MimeMessage message = new MimeMessage(session);
                        message.setFrom(new InternetAddress(fromAddress));
                        message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipients[x]));
                        message.setSubject(subject);

                        // The text becomes the whole body; there is no multipart wrapping.
                        message.setText(text);

                        t = session.getTransport("smtp");
                        t.connect();

                        t.sendMessage(message, message.getAllRecipients());
                    
                        sendError = false;
                        break;
                    } catch (Exception e) {
                        if (Configuration.verboseLog) user.errorLog("sendMail - ERROR: " + e.getMessage());
                    } finally {
                        if (t != null) t.close();
                    }
                }
            }
        } catch (Exception e) {
            user.errorLog("sendMail - GENERIC ERROR: " + e);
            return -1;
        }
        return sendError ? 0 : 1;
    }
        
    /**
     * Reads the SMTP account from the emailaccount user variables and sends with attachments. A
     * port that does not parse, such as an empty value, becomes null, so the SSL mode picks the
     * default.
     */
    public static int sendMail(String to, String subject, Vector<String> names, Vector<byte[]> data) {
        String SmtpHostName = user.varGet("emailaccountserver!");
        Integer SmtpHostPort;
        try {
            SmtpHostPort = Integer.parseInt(user.varGet("emailaccountport!"));
        } catch (Exception e) {
            SmtpHostPort = null;
        }
        String SmtpHostSSL = user.varGet("emailaccountssl!");
        String SmtpHostUser = user.varGet("emailaccountuser!");
        String SmtpHostPassword = user.varGet("emailaccountpassword!");
        String fromAddress = user.varGet("emailaccountaddress!");
        
        return sendMail(to, subject, names, data, SmtpHostName, SmtpHostPort, SmtpHostSSL, SmtpHostUser, SmtpHostPassword, fromAddress);
    }
    
    /**
     * Text-only form of the wrapper above; it reads the same account variables and applies the
     * same port fallback.
     */
    public static int sendMail(String to, String subject, String text) {
        String SmtpHostName = user.varGet("emailaccountserver!");
        Integer SmtpHostPort;
        try {
            SmtpHostPort = Integer.parseInt(user.varGet("emailaccountport!"));
        } catch (Exception e) {
            SmtpHostPort = null;
        }
        String SmtpHostSSL = user.varGet("emailaccountssl!");
        String SmtpHostUser = user.varGet("emailaccountuser!");
        String SmtpHostPassword = user.varGet("emailaccountpassword!");
        String fromAddress = user.varGet("emailaccountaddress!");
        
        return sendMail(to, subject, text, SmtpHostName, SmtpHostPort, SmtpHostSSL, SmtpHostUser, SmtpHostPassword, fromAddress);
    }
    
    /**
     * Puts the text on the telegram.message.all I/O item and returns 1 if telegram.connection
     * reads online at that moment, else 0. The result reflects the connection state, not confirmed
     * delivery.
     */
    public static int sendTelegram(String text) {
        user.ioSet("telegram.message.all", text);
        if ("online".equals(user.ioGet("telegram.connection"))) return 1;
        else                                                    return 0;
    }
    
    /**
     * Encodes with commons-codec. If the result contains a carriage return, everything from the
     * last one onward is dropped, such as a trailing CRLF; a result without one is returned whole.
     */
    static String encodeBase64String(byte[] data) throws Exception {
        String s = Base64.encodeBase64String(data);
        int i = s.lastIndexOf('\r');
        return i != -1 ? s.substring(0,i) : s;
    }
}
