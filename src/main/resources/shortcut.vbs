' Makes a shortcut that starts Obbebex at log-on, in the Startup folder of the user.
' The argument chooses what starts: 0 this installation, which is the working folder,
' 1 the stable Web Start version, 2 the development Web Start version.
' The program writes the localised strings str1 to str8 in place of the include line.
Option Explicit
Dim str1, str2, str3, str4, str5, str6, str7, str8
'include
Dim shell, folder, link, name, target, arguments
Set shell = CreateObject("WScript.Shell")
If MsgBox(str3, vbYesNo + vbQuestion, str4) <> vbYes Then WScript.Quit
folder = shell.CurrentDirectory
Select Case WScript.Arguments(0)
Case "1"
	name = str6
	target = "javaws.exe"
	arguments = "https://downloads.example/obbebex/obbebex.jnlp"
Case "2"
	name = str7
	target = "javaws.exe"
	arguments = "https://downloads.example/obbebex/alpha.obbebex.jnlp"
Case Else
	name = str1
	target = "javaw.exe"
	arguments = "-jar """ & folder & "\obbebex.jar"""
End Select
On Error Resume Next
Set link = shell.CreateShortcut(shell.SpecialFolders("Startup") & "\" & name & ".lnk")
link.TargetPath = target
link.Arguments = arguments
link.WorkingDirectory = folder
link.Description = str2
link.Save
If Err.Number <> 0 Then
	MsgBox str8, vbExclamation, str4
Else
	MsgBox str5, vbInformation, str4
End If
