<!DOCTYPE html>
<html>
<head>
<meta charset="utf-8">
<title>{{path}} - login</title>
</head>
<body>
<form onsubmit="login();return false;">
<input id="pin" type="password" placeholder="PIN" autofocus>
<input id="puk" type="password" placeholder="PUK (new browser)">
<button>Login</button>
<span id="msg"></span>
</form>
<script>
function login() {
	var q = document.getElementById('pin').value, puk = document.getElementById('puk').value;
	if (puk) q += '*' + puk;
	fetch('/x/auth?' + encodeURIComponent(q) + '.' + Date.now()).then(function(r) { return r.text(); }).then(function(t) {
		if (t == 'authorized') location.reload();
		else document.getElementById('msg').textContent = t == 'puk' ? 'PUK needed' : 'wrong PIN';
	});
}
</script>
</body>
</html>
