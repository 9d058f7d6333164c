#!/usr/bin/env bash
# Builds every part, lays out an Eclipse IDE from Maven Central with all parts and the example product installed
# (host/target/eclipse), and starts it. Without a display it runs under xvfb-run.
set -euo pipefail
cd "$(dirname "$0")"

mvn -B -q -Pide -DskipTests package
java host/HostLayout.java host/target/eclipse

eclipse=$PWD/host/target/eclipse
run=(java -Dosgi.framework="file:$eclipse/plugins/org.eclipse.osgi-3.20.0.jar"
	-jar "$eclipse"/plugins/org.eclipse.equinox.launcher-1.6.900.jar -install "$eclipse"
	-configuration "$eclipse/configuration" -data "$eclipse/workspace" -consoleLog -nosplash "$@")
if [ -z "${DISPLAY:-}" ]; then
	run=(xvfb-run -a -s "-screen 0 1280x1024x24" "${run[@]}")
fi
# Eclipse ends with 23 when the workbench restarts ("Restart now") and 24 on File > Restart: start it again
while true; do
	code=0
	"${run[@]}" || code=$?
	if [ "$code" != 23 ] && [ "$code" != 24 ]; then
		exit "$code"
	fi
done
