<!DOCTYPE html>
<html>
<head>
<meta charset="utf-8">
<title>JGrader report: %name%</title>
<style>
body { font-family: sans-serif; }
.code, td.text { font-family: monospace; }
td.text { white-space: pre; }
table { border-collapse: collapse; }
td, th { border: 1px solid #ccc; padding: 2px 6px; vertical-align: top; }
td.pos { color: #888; text-align: right; }
.equal { background: #fff; }
.orig { background: #f4f4f4; }
.different { background: #fff3cd; }
.missing { background: #f8d7da; }
.empty { background: #e9ecef; }
.expected { background: #9be69b; }
.produced { background: #f39b9b; }
.error { color: #b00; font-weight: bold; }
</style>
</head>
<body>
<h1>%name%</h1>
<p>Generated on %date%</p>
<h2>Arguments</h2>
<div class="code">%args%</div>
<h2>Input</h2>
<div class="code">%input%</div>
%if(showErrors)%
<h2>Errors</h2>
<p class="error">%errorReason%</p>
%endif%
<h2>Standard error</h2>
<div class="code">%stderr; separator="<br>\n"%</div>
<h2>Output</h2>
<table>
<tr><th></th><th>Expected output</th><th></th><th>Produced output</th></tr>
%diff:{d|<tr><td class="pos">%d.leftPos%</td><td class="text %d.leftCssClass%">%d.leftText%</td><td class="pos">%d.rightPos%</td><td class="text %d.rightCssClass%">%d.rightText%</td></tr>
}%
</table>
</body>
</html>
