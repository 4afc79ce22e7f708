# Sourced by test.sh and start.sh: installs the Cling stand-in (stubs/cling) into the local Maven
# repository when it is missing there or older than its sources, so that a run never rewrites a
# jar another run has open.
cling_version=$(sed -n 's|^    <version>\(.*\)</version>|\1|p' stubs/cling/pom.xml | head -1)
cling_jar=$HOME/.m2/repository/com/pribenix/stubs/cling/$cling_version/cling-$cling_version.jar
if [ ! -f "$cling_jar" ] || [ -n "$(find stubs/cling/pom.xml stubs/cling/src -newer "$cling_jar" -type f)" ]; then
    mvn -B -q -f stubs/cling/pom.xml install < /dev/null
fi
