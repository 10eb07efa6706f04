#!/usr/bin/env bash
# Start command: runs the app (its launcher activity) in Robolectric with the server stand-ins
# running, and shows each screen: the current activity, toasts, visible texts, target/screens/NN.png.
#   ./start.sh [-Dname=value ...] [STEP ...]
# Each STEP is one user action, done in order (details in src/test/java/com/prirorel/federatedid/StartApp.java):
#   click:WHAT  type:FIELD=TEXT  otp:FIELD  pick:LIST=ITEM  swipe  back  wait  wait:MS  restart
# e.g. ./start.sh click:Continue "type:editTextEmail=a@b.c" back
# -D options go to the run (e.g. -Dstandin.signin.email=... for the sign-in stand-in).
# The app's data is kept in target/appdata between starts; remove it for a first start.
# STANDINS=off runs the app without the server stand-ins (as with no server).
cd "$(dirname "$0")"
props=() steps=()
for a in "$@"; do
  case $a in -D*) props+=("$a") ;; *) steps+=("$a") ;; esac
done
stop() {
  if [ -f stubs/stop.sh ]; then bash stubs/stop.sh; elif [ -f stubs/start.sh ]; then bash stubs/start.sh stop; fi
}
if [ -f stubs/start.sh ] && [ "${STANDINS:-on}" != off ]; then
  bash stubs/start.sh || exit 1
  trap stop EXIT
fi
rm -rf target/screens
mvn -B -q -Dstyle.color=never test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  "-Dsteps=$(IFS=';'; echo "${steps[*]}")" "${props[@]}"
rc=$?
ls target/screens/*.png 2>/dev/null
exit $rc
