/*
 * Talks to a control panel over either a TCP socket or a serial port and exposes one synchronized
 * method per panel request or command. Each method builds a frame with commandFrame (start byte 2,
 * a 3-byte packed user code, command byte, data length, data and a 2-byte CRC) and sends it. Over
 * serial the frame goes out hex-encoded through user.writeComm; over TCP it goes through encrypt.
 * Each method then reads a reply of fixed or announced length that starts with the start byte and
 * checks its CRC. Over TCP, connect must run first, because it creates the ciphers, the socket and
 * the shared stream-cipher state that encrypt and decrypt advance on every byte.
 */
package com.raldabex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps the connection, cipher and keystream state of one panel link, so one instance serves one
 * panel at a time.
 */
class TecnoOut {
  /**
   * Used only as a label inside log lines.
   */
  private String serverName = null;
  /**
   * Default code packed into frames built without an explicit code; the command methods pass their
   * own code instead.
   */
  private String userCode;
  /**
   * Serial port name; it is non-null exactly when address is null, and that choice selects the
   * serial branch throughout.
   */
  private String commport;
  /**
   * Current feedback block for outgoing bytes; encrypt replaces it with cipher output each time
   * encryptPos reaches zero.
   */
  private byte[] encryptIv;
  private byte[] decryptIv;
  /**
   * Bytes still unused in the current outgoing keystream block, counting down from 16 to 0; zero
   * forces a fresh block on the next byte.
   */
  private int encryptPos = 0;
  private int decryptPos = 0;
  private InetSocketAddress address = null;
  /**
   * Used as the AES key in connect; the network constructor keeps this field's own 16-byte array
   * when given null.
   */
  private byte[] passPhrase = new byte[16];
  /**
   * Chooses the CRC coverage, the keyboard-status command code and that reply's length.
   */
  private boolean seriesEV = false;
  private Cipher cipher = null;
  private Cipher decipher = null;
  private Socket sock = null;
  private BufferedInputStream bin = null;
  private BufferedOutputStream bout = null;
  /**
   * Copied from Configuration.verboseLog once, in the constructor, so later changes to that
   * setting do not affect an existing instance.
   */
  private boolean log = false;
  /**
   * Single start byte that wait scans for in serial replies; it equals frame[0] of every request.
   */
  private final byte[] STX = new byte[] {2};

  /**
   * Network constructor: a non-null address puts every later call on the encrypted socket path.
   */
  public TecnoOut(String serverName, InetSocketAddress address, byte[] passPhrase, String code, boolean seriesEV) {
    this.serverName = serverName;
    this.address = address;
    this.commport = null;
    this.userCode = code;
    if(passPhrase != null)
      this.passPhrase = passPhrase;
    this.seriesEV = seriesEV;
    this.log = Configuration.verboseLog;
  }

  /**
   * Serial constructor: leaving address null routes all I/O through user.readComm and
   * user.writeComm, and passPhrase is unused.
   */
  public TecnoOut(String serverName, String port, String code, boolean seriesEV) {
    this.serverName = serverName;
    this.commport = new String(port);
    this.address = null;
    this.passPhrase = null;
    this.userCode = code;
    this.seriesEV = seriesEV;
    this.log = Configuration.verboseLog;
  }

  /**
   * Returns true once the link is usable; over TCP a failure is logged when verbose logging is on
   * and reported as false.
   */
  boolean connect() {
    if(address != null) {
      try {
        // A fresh random 16-byte IV per connection, shared as the starting block for both
        // directions.
        byte[] iv = new byte[16];
        SecureRandom random = new SecureRandom();
        random.nextBytes(iv);
        decryptIv = iv;
        encryptIv = iv;
        // Positions are reset to zero so the first byte in each direction triggers a block
        // encryption of the new IV.
        encryptPos = 0;
        decryptPos = 0;
        SecretKeySpec keySpec = new SecretKeySpec(passPhrase, "AES");
        cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        // CFB mode: the keystream is produced by encrypting in both directions
        decipher = Cipher.getInstance("AES");
        decipher.init(Cipher.ENCRYPT_MODE, keySpec);
        // Both the connect timeout and the read timeout are 6000 ms, so a silent panel makes
        // bin.read throw, and the read methods turn that into null.
        sock = new Socket();
        sock.connect(address, 6000);
        sock.setSoTimeout(6000);
        bin = new BufferedInputStream(sock.getInputStream());
        bout = new BufferedOutputStream(sock.getOutputStream());
        // The IV is sent unencrypted before any frame, so the peer can start the same keystream;
        // every later byte on this socket is enciphered.
        bout.write(iv);
        bout.flush();
        return true;
      } catch(Exception e) {
        if(log) {
          StringBuilder sb = new StringBuilder();
          sb.append("TECNO OUT DRIVER [");
          sb.append(serverName);
          sb.append("] - CONNECTION EXCEPTION: ");
          sb.append(e.getLocalizedMessage());
          user.errorLog(sb.toString());
        }
        return false;
      }
    } else {
      // Serial mode calls readComm with a zero length and reports success whatever it returns.
      user.readComm(commport, 0);
      return true;
    }
  }

  /**
   * Only the socket is closed; serial mode keeps no socket here, so the resulting exception is
   * swallowed.
   */
  void disconnect() {
    try {
      sock.close();
    } catch(Exception e) {
    }
  }

  /**
   * Reads exactly len bytes and returns them in plain form, or null on end of stream, timeout or a
   * parse error.
   */
  private byte[] read(int len) {
    try {
      byte[] bytes = new byte[len];
      if(address != null) {
        try {
          // Reads byte by byte so that an end of stream part-way through yields null rather than a
          // short array.
          for(int i = 0; i < len; i++) {
            int b = bin.read();
            if(b == -1) {
              return null;
            } else {
              bytes[i] = (byte)(b & 0xff);
            }
          }
          // Decryption happens only after all len bytes have arrived, and it advances decryptPos
          // by len.
          return decrypt(bytes);
        } catch(Exception e) {
          return null;
        }
      } else {
        // serial data arrives as a hex string, two characters per byte
        String b = null;
        // totr counts the decoded bytes collected so far; retrycount counts only empty reads, and
        // five of them end the loop.
        int totr = 0;
        int retrycount = 0;
        while(totr < len && retrycount < 5) {
          b = user.readComm(commport, len - totr);
          if(b != null && b.length() > 0) {
            try {
              // Each pair of hex characters becomes one byte: the reply "0A1F" fills bytes[totr]
              // with 0x0A and bytes[totr+1] with 0x1F, then totr grows by 2.
              for(int i = 0; i < (b.length() / 2); i++) {
                bytes[i + totr] = (byte)(Integer.parseInt(b.substring(2 * i, (2 * i) + 2), 16) & 0xff);
              }
              totr += b.length() / 2;
            } catch(Exception e) {
              return null;
            }          
          } else {
            retrycount++;
          }
        }
        // If the retries run out, the array is still returned with zero bytes where nothing
        // arrived, which leaves the rejection to the caller's CRC check.
        return ((bytes.length > 0) ? bytes : null);
      }
    } catch(Exception e) {
      return null;
    }
  }

  /**
   * Reads a len-byte reply that begins with waitfor; in serial mode it first discards input until
   * that prefix has been seen.
   */
  private byte[] read(int len, byte[] waitfor) {
    try {
      // Over TCP no prefix scan is done, because the reply is read as the next len bytes of the
      // decrypted stream.
      if(address != null)
        return read(len);
      if(!wait(waitfor))
        return null;
      // The prefix is already consumed, so only the remainder is read: for len 24 and a 1-byte
      // STX, 23 more bytes.
      byte[] tail = read(len - waitfor.length);
      byte[] data = new byte[tail.length + waitfor.length];
      System.arraycopy(waitfor, 0, data, 0, waitfor.length);
      System.arraycopy(tail, 0, data, waitfor.length, tail.length);
      return data;
    } catch(Exception e) {
      return null;
    }
  }

  /**
   * Consumes serial input one byte at a time until the bytes of data have appeared in a row,
   * returning false after five empty or malformed reads.
   */
  private boolean wait(byte[] data) {
    String b;
    byte hex;
    int retrycount;
    StringBuffer sb;
    int pointer;

    pointer = 0;
    sb = new StringBuffer();
    try {
      retrycount = 0;
      while(retrycount < 5) {
        b = user.readComm(commport, 1);
        if(b != null && b.length() == 2) {
          sb.append(b);
          hex = (byte)(Integer.parseInt(b, 16) & 0xff);
          // pointer is the index of the next byte of data to match; reaching the last index means
          // the whole sequence has been seen.
          if(hex == data[pointer]) {
            if(pointer >= data.length - 1)
              return true;
            else
              pointer++;
          } else {
            // On a mismatch matching restarts from the first byte of data, and the byte that broke
            // the run is not tested again as a new start.
            pointer = 0;
          }
        } else {
          retrycount++;
        }
      }
      return false;
    } catch(Exception e) {
      return false;
    }
    
  }

  /**
   * Sends a status request that carries no data and expects a 24-byte reply.
   */
  synchronized byte[] requestSystemStatus() {
    byte[] reqframe = commandFrame(0x01);
    try {
      // Serial frames go out as uppercase hex with two characters per byte: byte 0x05 becomes "5",
      // which is padded to "05".
      if(address == null) {
        String b;
        StringBuffer sb = new StringBuffer(reqframe.length * 2);
        for(int i = 0; i < reqframe.length; i++) {
          b = Integer.toHexString(reqframe[i] & 0xff).toUpperCase();
          if(b.length() == 1)
            sb.append('0');
          sb.append(b);
        }
        user.writeComm(commport, sb.toString());
      } else {
        bout.write(encrypt(reqframe));
        bout.flush();
      }
      // The reply length counts the whole frame, start byte and CRC included, so this is also the
      // size crccheck sees.
      byte[] ret = read(24, STX);
      return crccheck(ret) ? ret : null;
    } catch(Exception e) {
      return null;
    }
  }
    
  /**
   * from and to are sent as two little-endian 16-bit values: from 258 is sent as 0x02, 0x01.
   */
  synchronized byte[] requestZoneStatus(int from, int to) {
    byte[] data = new byte[] {    
      (byte)(from & 0xff),
      (byte)((from >>> 8) & 0xff),
      (byte)(to & 0xff),
      (byte)((to >>> 8) & 0xff)
    };
    byte[] bytes = commandFrame(0x02, data);
    try {
      if(address == null) {
        String b;
        StringBuffer sb = new StringBuffer(bytes.length * 2);
        for(int i = 0; i < bytes.length; i++) {
          b = Integer.toHexString(bytes[i] & 0xff).toUpperCase();
          if(b.length() == 1)
            sb.append('0');
          sb.append(b);
        }
        user.writeComm(commport, sb.toString());
      } else {
        bout.write(encrypt(bytes));
        bout.flush();
      }
      // One byte per item plus 8 bytes of framing: from 1 to 8 gives 8 + 8 = 16 bytes.
      byte[] ret = read(to - from + 9, STX);
      return crccheck(ret) ? ret : null;
    }
    catch(Exception ex) {
      return null;
    }
  }
    
  synchronized byte[] requestZoneDescription(int from, int to) {
    byte[] data = new byte[] {    
      (byte)(from & 0xff),
      (byte)((from >>> 8) & 0xff),
      (byte)(to & 0xff),
      (byte)((to >>> 8) & 0xff)
    };
    byte[] bytes = commandFrame(0x21, data);
    try {
      if(address == null) {
        String b;
        StringBuffer sb = new StringBuffer(bytes.length * 2);
        for(int i = 0; i < bytes.length; i++) {
          b = Integer.toHexString(bytes[i] & 0xff).toUpperCase();
          if(b.length() == 1)
            sb.append('0');
          sb.append(b);
        }
        user.writeComm(commport, sb.toString());
      } else {
        bout.write(encrypt(bytes));
        bout.flush();
      }
      // Thirty bytes per entry plus 8 of framing: from 1 to 4 gives 30 * 4 + 8 = 128 bytes.
      byte[] ret = read(30 * (to - from + 1) + 8, STX);
      return crccheck(ret) ? ret : null;
    }
    catch(Exception ex) {
      return null;
    }
  }

  synchronized byte[] requestProgramStatus(int programs) {
    // Fixed start value 1 followed by the count as a little-endian 16-bit value; the reply carries
    // one byte per program.
    byte[] data = new byte[] {    
      1, 0,
      (byte)(programs & 0xff),
      (byte)((programs >>> 8) & 0xff)
    };
    byte[] bytes = commandFrame(0x03, data);
    try {
      if(address == null) {
        String b;
        StringBuffer sb = new StringBuffer(bytes.length * 2);
        for(int i = 0; i < bytes.length; i++) {
          b = Integer.toHexString(bytes[i] & 0xff).toUpperCase();
          if(b.length() == 1)
            sb.append('0');
          sb.append(b);
        }
        user.writeComm(commport, sb.toString());
      } else {
        bout.write(encrypt(bytes));
        bout.flush();
      }
      // For 16 programs the reply is 16 + 8 = 24 bytes.
      byte[] ret = read(programs + 8, STX);
      return crccheck(ret) ? ret : null;
    }
    catch(Exception ex) {
      return null;
    }
  }

  synchronized byte[] requestProgramDescription(int from, int to) {
    byte[] data = new byte[] {    
      (byte)(from & 0xff),
      (byte)((from >>> 8) & 0xff),
      (byte)(to & 0xff),
      (byte)((to >>> 8) & 0xff)
    };
    byte[] bytes = commandFrame(0x22, data);
    try {
      if(address == null) {
        String b;
        StringBuffer sb = new StringBuffer(bytes.length * 2);
        for(int i = 0; i < bytes.length; i++) {
          b = Integer.toHexString(bytes[i] & 0xff).toUpperCase();
          if(b.length() == 1)
            sb.append('0');
          sb.append(b);
        }
        user.writeComm(commport, sb.toString());
      } else {
        bout.write(encrypt(bytes));
        bout.flush();
      }
      // Same sizing as requestZoneDescription: 30 bytes per entry plus 8.
      byte[] ret = read(30 * (to - from + 1) + 8, STX);
      return crccheck(ret) ? ret : null;
    }
    catch(Exception ex) {
      return null;
    }
  }

  /**
   * Same request layout as requestProgramStatus, using command 0x04, with one reply byte per
   * output.
   */
  synchronized byte[] requestOutputStatus(int outputs) {
    byte[] data = new byte[] {    
      1, 0,
      (byte)(outputs & 0xff),
      (byte)((outputs >>> 8) & 0xff)
    };
    byte[] bytes = commandFrame(0x04, data);
    try {
      if(address == null) {
        String b;
        StringBuffer sb = new StringBuffer(bytes.length * 2);
        for(int i = 0; i < bytes.length; i++) {
          b = Integer.toHexString(bytes[i] & 0xff).toUpperCase();
          if(b.length() == 1)
            sb.append('0');
          sb.append(b);
        }
        user.writeComm(commport, sb.toString());
      } else {
        bout.write(encrypt(bytes));
        bout.flush();
      }
      byte[] ret = read(outputs + 8, STX);
      return crccheck(ret) ? ret : null;
    }
    catch(Exception ex) {
      return null;
    }
  }

  synchronized byte[] requestOutputExpStatus(int from, int to) {
    byte[] data = new byte[] {    
      (byte)(from & 0xff),
      (byte)((from >>> 8) & 0xff),
      (byte)(to & 0xff),
      (byte)((to >>> 8) & 0xff)
    };
    byte[] bytes = commandFrame(0x1b, data);
    try {
      if(address == null) {
        String b;
        StringBuffer sb = new StringBuffer(bytes.length * 2);
        for(int i = 0; i < bytes.length; i++) {
          b = Integer.toHexString(bytes[i] & 0xff).toUpperCase();
          if(b.length() == 1)
            sb.append('0');
          sb.append(b);
        }
        user.writeComm(commport, sb.toString());
      } else {
        bout.write(encrypt(bytes));
        bout.flush();
      }
      // Ten bytes per entry plus 8: from 1 to 2 gives 28 bytes.
      byte[] ret = read(10 * (to - from + 1) + 8, STX);
      return crccheck(ret) ? ret : null;
    }
    catch(Exception ex) {
      return null;
    }
  }

  synchronized byte[] requestVirtualKeyboardStatus() {
    // The series flag selects both the command code here and the reply length below, so the two
    // must change together.
    byte[] reqframe = commandFrame(seriesEV ? 0x1f : 0x15);
    try {
      if(address == null) {
        String b;
        StringBuffer sb = new StringBuffer(reqframe.length * 2);
        for(int i = 0; i < reqframe.length; i++) {
          b = Integer.toHexString(reqframe[i] & 0xff).toUpperCase();
          if(b.length() == 1)
            sb.append('0');
          sb.append(b);
        }
        user.writeComm(commport, sb.toString());
      } else {
        bout.write(encrypt(reqframe));
        bout.flush();
      }
      byte[] ret = read(seriesEV ? 62 : 55, STX);
      return crccheck(ret) ? ret : null;
    }
    catch(Exception ex) {
      return null;
    }
  }

  /**
   * Returns the index carried in the reply, or -1 when the reply is missing, fails the CRC or an
   * exception occurs.
   */
  synchronized int requestLogIndex() {
    byte[] reqframe = commandFrame(0x1c);
    try {
      if(address == null) {
        String b;
        StringBuffer sb = new StringBuffer(reqframe.length * 2);
        for(int i = 0; i < reqframe.length; i++) {
          b = Integer.toHexString(reqframe[i] & 0xff).toUpperCase();
          if(b.length() == 1)
            sb.append('0');
          sb.append(b);
        }
        user.writeComm(commport, sb.toString());
      } else {
        bout.write(encrypt(reqframe));
        bout.flush();
      }
      byte[] ret = read(10, STX);
      if(!crccheck(ret))
        return -1;
      else
        return (ret[6] & 0xff) + 256 * (ret[7] & 0xff);
    }
    catch(Exception ex) {
      return -1;
    }
  }

  /**
   * Unlike the other requests, the reply length is not known in advance, so the reply is read in
   * two steps and reassembled.
   */
  synchronized byte[] requestLog(int index) {
    byte[] data = new byte[] {    
      (byte)(index & 0xff),
      (byte)((index >>> 8) & 0xff)
    };
    byte[] bytes = commandFrame(0x07, data);
    try {
      if(address == null) {
        String b;
        StringBuffer sb = new StringBuffer(bytes.length * 2);
        for(int i = 0; i < bytes.length; i++) {
          b = Integer.toHexString(bytes[i] & 0xff).toUpperCase();
          if(b.length() == 1)
            sb.append('0');
          sb.append(b);
        }
        user.writeComm(commport, sb.toString());
      } else {
        bout.write(encrypt(bytes));
        bout.flush();
      }
      // header byte 5 holds the payload length; payload is followed by 2 CRC bytes
      byte[] header = read(6, STX);
      // The length byte is unsigned: 20 means 22 more bytes are read (data plus CRC) and a 28-byte
      // frame is rebuilt.
      int len = (header[5] & 0xff);
      // A zero length ends the exchange without reading the CRC bytes.
      if(len <= 0)
        return null;
      byte[] body = read(len + 2);
      byte[] frame = new byte[len + 8];
      System.arraycopy(header, 0, frame, 0, 6);
      System.arraycopy(body, 0, frame, 6, len + 2);
      // The CRC is checked on the reassembled frame, so the header bytes are covered as well.
      return crccheck(frame) ? frame : null;
    } catch(Exception ex) {
      return null;
    }
  }
  
  /**
   * After the key frame is acknowledged, a second exchange fetches the keyboard status, and that
   * status reply is what the caller gets back.
   */
  synchronized byte[] commandVirtualKeyboardKey(int key) {
    byte[] data = new byte[] {
      (byte)(key & 0xff)
    };
    byte[] bytes = commandFrame(0x16, data);
    try {
      if(address == null) {
        String b;
        StringBuffer sb = new StringBuffer(bytes.length * 2);
        for(int i = 0; i < bytes.length; i++) {
          b = Integer.toHexString(bytes[i] & 0xff).toUpperCase();
          if(b.length() == 1)
            sb.append('0');
          sb.append(b);
        }
        user.writeComm(commport, sb.toString());
      } else {
        bout.write(encrypt(bytes));
        bout.flush();
      }
      // The 8-byte reply is a frame with no data, the same size as the request frames built by
      // commandFrame(int).
      byte[] ret = read(8, STX);
      return crccheck(ret) ? requestVirtualKeyboardStatus() : null;
    }
    catch(Exception ex) {
      return null;
    }
  }
  
  /**
   * Uses the caller's code rather than userCode, and succeeds only when the reply passes the CRC
   * and its byte 4 equals 6.
   */
  synchronized boolean commandProgram(int program, int mode, String code) {
    byte[] data = new byte[] {
      (byte)(program & 0xff),
      (byte)((program >>> 8) & 0xff),
      (byte)(mode & 0xff)
    };
    // The data holds the program as a little-endian 16-bit value followed by one mode byte, so
    // frame[5] is 3.
    byte[] bytes = commandFrame(0x10, data, code);
    try {
      if(address == null) {
        String b;
        StringBuffer sb = new StringBuffer(bytes.length * 2);
        for(int i = 0; i < bytes.length; i++) {
          b = Integer.toHexString(bytes[i] & 0xff).toUpperCase();
          if(b.length() == 1)
            sb.append('0');
          sb.append(b);
        }
        user.writeComm(commport, sb.toString());
      } else {
        bout.write(encrypt(bytes));
        bout.flush();
      }
      byte[] ret = read(8, STX);
      return crccheck(ret) ? (ret[4] == 6) : false;
    } catch(Exception ex) {
      return false;
    }
  }
  
  /**
   * Same exchange and success test as commandProgram, with command 0x11 and a zone number.
   */
  synchronized boolean commandZone(int zone, int mode, String code) {
    byte[] data = new byte[] {
      (byte)(zone & 0xff),
      (byte)((zone >>> 8) & 0xff),
      (byte)(mode & 0xff)
    };
    byte[] bytes = commandFrame(0x11, data, code);
    try {
      if(address == null) {
        String b;
        StringBuffer sb = new StringBuffer(bytes.length * 2);
        for(int i = 0; i < bytes.length; i++) {
          b = Integer.toHexString(bytes[i] & 0xff).toUpperCase();
          if(b.length() == 1)
            sb.append('0');
          sb.append(b);
        }
        user.writeComm(commport, sb.toString());
      } else {
        bout.write(encrypt(bytes));
        bout.flush();
      }
      byte[] ret = read(8, STX);
      return crccheck(ret) ? (ret[4] == 6) : false;
    } catch(Exception ex) {
      return false;
    }
  }
  
  /**
   * Same exchange and success test as commandProgram, with command 0x12 and an output number.
   */
  synchronized boolean commandOutput(int output, int mode, String code) {
    byte[] data = new byte[] {
      (byte)(output & 0xff),
      (byte)((output >>> 8) & 0xff),
      (byte)(mode & 0xff)
    };
    byte[] bytes = commandFrame(0x12, data, code);
    try {
      if(address == null) {
        String b;
        StringBuffer sb = new StringBuffer(bytes.length * 2);
        for(int i = 0; i < bytes.length; i++) {
          b = Integer.toHexString(bytes[i] & 0xff).toUpperCase();
          if(b.length() == 1)
            sb.append('0');
          sb.append(b);
        }
        user.writeComm(commport, sb.toString());
      } else {
        bout.write(encrypt(bytes));
        bout.flush();
      }
      byte[] ret = read(8, STX);
      return crccheck(ret) ? (ret[4] == 6) : false;
    } catch(Exception ex) {
      return false;
    }
  }

  /**
   * Builds an 8-byte frame with no data: command 0x01 and code "1234" give 02 21 43 00 01 00
   * followed by two CRC bytes.
   */
  private byte[] commandFrame(int command) {
    byte[] frame = new byte[8];
    try {
      frame[0] = 2;
      // The code is taken from the instance field, not from a parameter.
      System.arraycopy(usercode(this.userCode), 0, frame, 1, 3);
      frame[4] = (byte)command;
      frame[5] = 0;
      // The CRC must be filled in last, because it covers the bytes already placed in the frame.
      crcfiller(frame);
      return frame;
    } catch(Exception e) {
      return null;
    }
  }
  
  /**
   * frame[5] holds only the low byte of data.length, so the data must stay under 256 bytes to be
   * described correctly.
   */
  private byte[] commandFrame(int command, byte[] data) {
    byte[] frame = new byte[data.length + 8];
    try {
      frame[0] = 2;
      System.arraycopy(usercode(this.userCode), 0, frame, 1, 3);
      frame[4] = (byte)command;
      frame[5] = (byte)data.length;
      System.arraycopy(data, 0, frame, 6, data.length);
      crcfiller(frame);
      return frame;
    } catch(Exception e) {
      return null;
    }
  }
  
  /**
   * Identical to the two-argument form except that the code bytes come from code instead of
   * userCode.
   */
  private byte[] commandFrame(int command, byte[] data, String code) {
    byte[] frame = new byte[data.length + 8];
    try {
      frame[0] = 2;
      System.arraycopy(usercode(code), 0, frame, 1, 3);
      frame[4] = (byte)command;
      frame[5] = (byte)data.length;
      System.arraycopy(data, 0, frame, 6, data.length);
      crcfiller(frame);
      return frame;
    } catch(Exception e) {
      return null;
    }
  }
  
  /**
   * Recomputes the table-driven 16-bit CRC, starting from 0xffff, and compares it with the last
   * two bytes, low byte first; a null array throws, which callers catch as a failure.
   */
  private boolean crccheck(byte[] data) {
    int crc = 0xffff;
    // In an 8-byte frame, series EV covers bytes 0 to 5 and the other series covers bytes 0 to 4.
    for(int i = 0; i < data.length - (seriesEV ? 2 : 3); i++)
      crc = ((crc & 0xffff) >>> 8) ^ TecnoalarmDriver.crctable[(crc & 0xff) ^ (data[i] & 0xff)];
    if((data[data.length - 2] != (byte)(crc & 0xff)) || (data[data.length - 1] != (byte)((crc >>> 8) & 0xff)))
      return false;
    return true;
  }
  
  /**
   * Writes the same CRC that crccheck verifies into the last two bytes of data, so the two loops
   * must stay identical.
   */
  private void crcfiller(byte[] data) {
    int crc = 0xffff;
    for(int i = 0; i < data.length - (seriesEV ? 2 : 3); i++)
      crc = ((crc & 0xffff) >>> 8) ^ TecnoalarmDriver.crctable[(crc & 0xff) ^ (data[i] & 0xff)];
    data[data.length - 2] = (byte)(crc & 0xff);
    data[data.length - 1] = (byte)((crc >>> 8) & 0xff);
  }
  
  // packs a 6 digit code (right-padded with '0') into 3 BCD bytes, low digit first
  private byte[] usercode(String code) {
    // A null code becomes "000000"; codes longer than six characters use only the first six.
    byte[] bytes = new byte[3];
    StringBuffer sb = new StringBuffer();
    if(code != null)
      sb.append(code);
    for(int i = sb.length(); i < 6; i++)
      sb.append('0');
    // Worked example: "1234" is padded to "123400" and becomes 0x21, 0x43, 0x00, since the second
    // digit goes into the high nibble.
    bytes[0] = (byte)(((sb.charAt(1) - 48) << 4) + (sb.charAt(0) - 48));
    bytes[1] = (byte)(((sb.charAt(3) - 48) << 4) + (sb.charAt(2) - 48));
    bytes[2] = (byte)(((sb.charAt(5) - 48) << 4) + (sb.charAt(4) - 48));
    return bytes;
  }

  /**
   * Enciphers data byte by byte as a stream continuing across calls, so frames must be encrypted
   * in the same order the peer decrypts them.
   */
  private byte[] encrypt(byte[] data) {
    try {
      byte[] ret = new byte[data.length];
      for(int i = 0; i < data.length; i++) {
        if(encryptPos == 0) {
          // A new keystream block is made by enciphering the previous block, which by now holds
          // the previous ciphertext bytes.
          encryptIv = cipher.doFinal(encryptIv);
          encryptPos = 16;
        }
        // The ciphertext byte replaces the keystream byte in the feedback block, so the next block
        // depends on what was actually sent.
        encryptIv[16 - encryptPos] ^= data[i];
        ret[i] = encryptIv[16 - encryptPos];
        // Index 16 - encryptPos runs 0 to 15 within a block; a 20-byte frame uses a full block and
        // then 4 bytes of the next, leaving encryptPos at 12 for the following call.
        encryptPos--;
      }
      // Logs each plain byte and the matching enciphered byte as unpadded hex.
      if(log) {
        StringBuffer sb = new StringBuffer();
        sb.append("TECNO OUT DRIVER [");
        sb.append(serverName);
        sb.append("] - SEND [ ");
        for(int i = 0; i < data.length; i++) {
          sb.append(Integer.toHexString(data[i] & 0xff).toUpperCase());
          sb.append(' ');
        }
        sb.append("] -> [ ");
        for(int i = 0; i < ret.length; i++) {
          sb.append(Integer.toHexString(ret[i] & 0xff).toUpperCase());
          sb.append(' ');
        }
        sb.append("]");
        user.messageLog(sb.toString());
      }
      return ret;
    } catch(Exception e) {
      return null;
    }
  }
  
  /**
   * Mirror of encrypt for incoming bytes, keeping its own block and position so that the two
   * directions never disturb each other.
   */
  private byte[] decrypt(byte[] data) {
    try {
      byte[] ret = new byte[data.length];
      for(int i = 0; i < data.length; i++) {
        if(decryptPos == 0) {
          decryptIv = decipher.doFinal(decryptIv);
          decryptPos = 16;
        }
        // The plain byte is taken from the old keystream byte before that byte is overwritten with
        // the received ciphertext, which matches the feedback used by the sender.
        ret[i] = (byte)(decryptIv[16 - decryptPos] ^ data[i]);
        decryptIv[16 - decryptPos] = data[i];
        decryptPos--;
      }
      // Logs the byte count, the received bytes and the deciphered bytes when verbose logging is
      // on.
      if(log) {
        StringBuffer sb = new StringBuffer();
        sb.append("TECNO OUT DRIVER [");
        sb.append(serverName);
        sb.append("] - RECEIVE ");
        sb.append(data.length);
        sb.append(" [ ");
        for(int i = 0; i < data.length; i++) {
          sb.append(Integer.toHexString(data[i] & 0xff).toUpperCase());
          sb.append(' ');
        }
        sb.append("] -> [ ");
        for(int i = 0; i < ret.length; i++) {
          sb.append(Integer.toHexString(ret[i] & 0xff).toUpperCase());
          sb.append(' ');
        }
        sb.append("]");
        user.messageLog(sb.toString());
      }
      return ret;
    } catch(Exception e) {
      return null;
    }
  }

}
