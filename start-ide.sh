#!/usr/bin/env bash
# Builds every part, lays out an Eclipse IDE from Maven Central with all parts and the example product installed
# (host/target/eclipse), and starts it. Without a display it runs under xvfb-run.
set -euo pipefail
cd "$(dirname "$0")"

mvn -B -q -Pide -DskipTests package
java host/HostLayout.java host/target/eclipse

eclipse=host/target/eclipse
run=(java -jar "$eclipse"/plugins/org.eclipse.osgi-3.20.0.jar -install "$eclipse" -configuration "$eclipse/configuration"
	-data "$eclipse/workspace" -consoleLog -nosplash "$@")
if [ -z "${DISPLAY:-}" ]; then
	exec xvfb-run -a -s "-screen 0 1280x1024x24" "${run[@]}"
fi
exec "${run[@]}"
