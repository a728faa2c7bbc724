' Runs ${executable} ${args} in ${workdir} with administrator rights, asking the user first.
CreateObject("Shell.Application").ShellExecute "${executable}", "${args}", "${workdir}", "runas", 1
