// Makes the program's shortcut on the desktop. The Installer fills in $JAVA_HOME and
// $OBNENOR_HOME, with each backslash written twice, and runs this with cscript.exe.
var shell = WScript.CreateObject("WScript.Shell");
var link = shell.CreateShortcut(shell.SpecialFolders("Desktop") + "\\ObneNor.lnk");
link.TargetPath = "$JAVA_HOME\\bin\\javaw.exe";
link.Arguments = "-jar \"$OBNENOR_HOME\\bin\\ObneNor.jar\"";
link.WorkingDirectory = "$OBNENOR_HOME";
link.IconLocation = "$OBNENOR_HOME\\bin\\obnenor.ico";
link.Save();
