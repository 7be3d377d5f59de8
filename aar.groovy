// Resolves the Android (AAR) dependencies listed in the pom properties android.deps / android.testDeps
// with Gradle semantics (highest version wins, strict "[x]" ranges read as x, aar deps published with no
// <type>), unpacks each aar's classes.jar onto the Maven compile/test classpath, runs aapt to generate the
// R classes + resources.ap_, and writes com/android/tools/test_config.properties for Robolectric.
// Run by gmavenplus-plugin at generate-sources; `project`, `session`, `log` are bound by it.
import java.util.zip.ZipFile
import groovy.xml.XmlSlurper
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact as Coord
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.artifact.versioning.ComparableVersion

def props = project.properties
def repoSys = session.container.lookup(RepositorySystem)
def rs = session.repositorySession
def repos = project.remoteProjectRepositories
def target = new File(project.build.directory)
def aarDir = new File(target, 'aars')

// GAs that Maven itself resolved (kotlin-stdlib, coroutines, ...) win; skip the Kotlin stdlib family.
def mavenGAs = project.artifacts.collect { "${it.groupId}:${it.artifactId}".toString() } as Set
def skip = { String ga -> ga in mavenGAs || ga.startsWith('org.jetbrains.kotlin:') }

def parse = { String s -> s.trim().split(/\s+/).findAll { it }.collect { def p = it.split(':'); [p[0] + ':' + p[1], p[2]] } }
def compileRoots = parse(props['android.deps'] ?: '')
def testRoots = parse(props['android.testDeps'] ?: '')

def plain = { String v -> v.replaceAll(/[\[\]\(\)\s]/, '').split(',')[0] }       // "[2.4.1]" -> "2.4.1"
def newer = { String a, String b -> b == null || new ComparableVersion(a) > new ComparableVersion(b) }
def coord = { String ga, String v, String ext -> def p = ga.split(':'); new Coord(p[0], p[1], ext, v) }
def resolve = { Coord c -> repoSys.resolveArtifact(rs, new ArtifactRequest(c, repos, null)).artifact.file }

def depCache = [:]
def deps = { String ga, String v ->
    depCache.computeIfAbsent(ga + ':' + v) {
        repoSys.readArtifactDescriptor(rs, new ArtifactDescriptorRequest(coord(ga, v, 'pom'), repos, null))
            .dependencies.findAll { !it.optional && it.scope in ['compile', 'runtime', ''] }
            .collect { d -> [d.artifact.groupId + ':' + d.artifact.artifactId, plain(d.artifact.version)] }
    }
}

// Fixpoint: walk from the roots with the currently highest version of every GA; restart when a visited GA
// gets a newer version (its dependencies may differ).
def best = [:]
def walk = { List roots ->
    def order = new LinkedHashSet()
    def queue = new ArrayDeque(roots)
    while (queue) {
        def (ga, v) = queue.poll()
        if (skip(ga)) continue
        if (newer(v, best[ga])) { best[ga] = v; if (ga in order) return null }
        if (!order.add(ga)) continue
        deps(ga, best[ga]).each { queue.add(it) }
    }
    order
}
def all
while ((all = walk(compileRoots + testRoots)) == null) {}
def compileSet = walk(compileRoots)

def handler = new DefaultArtifactHandler('jar'); handler.addedToClasspath = true
def unpack = { File aar ->
    def dir = new File(aarDir, aar.name - '.aar'), done = new File(dir.path + '.done')
    if (!done.exists()) {
        dir.deleteDir(); dir.mkdirs()
        def zip = new ZipFile(aar)
        zip.entries().findAll { !it.directory }.each { e ->
            def f = new File(dir, e.name); f.parentFile.mkdirs(); f.withOutputStream { o -> o << zip.getInputStream(e) }
        }
        zip.close(); done.text = ''
    }
    dir
}
// aars that Maven resolved itself (e.g. Robolectric's androidx.test:monitor): put their classes.jar in their place.
project.artifacts.findAll { it.type == 'aar' }.each { it.file = new File(unpack(it.file), 'classes.jar'); it.artifactHandler = handler }

// Fetch artifacts: the pom's <packaging> tells aar / jar / pom-only.
def extra = [], resDirs = [], packages = []
all.each { ga ->
    def v = best[ga]
    def packaging = new XmlSlurper().parse(resolve(coord(ga, v, 'pom'))).packaging.text() ?: 'jar'
    if (packaging == 'pom') return
    def scope = ga in compileSet ? 'compile' : 'test'
    def (g, a) = ga.split(':')
    if (packaging != 'aar') {
        def art = new DefaultArtifact(g, a, v, scope, 'jar', null, handler); art.file = resolve(coord(ga, v, 'jar')); extra << art
        return
    }
    def dir = unpack(resolve(coord(ga, v, 'aar')))
    ([new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.toList() ?: [])).findAll { it.exists() }.eachWithIndex { jar, i ->
        def art = new DefaultArtifact(g, a, v, scope, 'jar', i ? "lib$i" : null, handler); art.file = jar; extra << art
    }
    def res = new File(dir, 'res'), rtxt = new File(dir, 'R.txt')
    if (res.list()) resDirs << [ga, res]
    if (rtxt.exists() && rtxt.length() > 0)
        packages << new XmlSlurper().parse(new File(dir, 'AndroidManifest.xml'))['@package'].text()
}
project.setResolvedArtifacts(new LinkedHashSet(project.artifacts + extra))
log.info("aar.groovy: ${extra.size()} jars from ${all.size()} android deps, ${resDirs.size()} res dirs")

// aapt v1 predates some aapt2 syntax used in today's aars: <id name=".."/>, <macro>, an attr listed twice in a
// declare-styleable. Rewrite copies of the values XML into that older form.
def macros = [:]
resDirs.each { ga, res -> res.eachFileRecurse { f -> if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values'))
    (f.text =~ /(?s)<macro name="([^"]+)">(.*?)<\/macro>/).each { m, n, v -> macros[n] = v.trim() } } }
def fixText = { String t ->
    t = t.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
         .replaceAll(/(?s)<macro name="[^"]+">.*?<\/macro>/, '')
    for (int i = 0; i < 5 && t.contains('@macro/'); i++) t = t.replaceAll(/@macro\/([A-Za-z0-9_.]+)/) { m, n -> macros[n] ?: m }
    t = t.replace('<attr name="android:lStar"/>', '<attr format="float" name="android_lStar"/>')   // API 31 attr
         .replaceAll(/<attr format="[^"]*" name="(android:[^"]+)"/, '<attr name="$1"')                 // no format on android: refs
         .replaceAll(/<dimen name="([^"]+)">([-\d.]+%p?)<\/dimen>/, '<item name="$1" type="dimen" format="fraction">$2</item>')
         .replaceAll(/="@id\//, '="@+id/')                                                        // forward id refs
    t.replaceAll(/(?s)<declare-styleable[^>]*>.*?<\/declare-styleable>/) { String block ->
        def seen = [] as Set
        block.replaceAll(/<attr name="([^"]+)"\s*\/>/) { m, n -> seen.add(n) ? m : '' }
    }
}
resDirs = resDirs.collect { ga, res ->
    def out = new File(target, 'aar-res/' + res.parentFile.name)
    def done = new File(out.path + '.done')
    if (!done.exists()) {
        out.deleteDir()
        res.eachFileRecurse { f -> if (f.file && !(f.parentFile.name =~ /-v(3[1-9]|[4-9]\d)\b/)) {   // drop API 31+ dirs
            def dst = new File(out, res.toPath().relativize(f.toPath()).toString()); dst.parentFile.mkdirs()
            if (f.name.endsWith('.xml')) dst.text = fixText(f.text) else dst.bytes = f.bytes } }
        done.text = ''
    }
    out
}

// aapt (v1): R.java for the app package and every library package, plus the binary resource apk.
def gen = new File(props['android.genDir']); gen.mkdirs()
def apk = new File(target, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', props['android.manifest'], '-I', props['android.frameworkRes'], '-J', gen.path, '-F', apk.path,
           '-S', props['android.res']] + (new File(props['android.assets']).isDirectory() ? ['-A', props['android.assets']] : []) + resDirs.collectMany { ['-S', it.path] } +
          (packages ? ['--extra-packages', packages.unique().join(':')] : [])
def p = new ProcessBuilder(cmd*.toString()).redirectErrorStream(true).start()
def outText = p.inputStream.text
if (p.waitFor() != 0) { new File(target, 'aapt.log').text = outText; throw new RuntimeException("aapt failed (see target/aapt.log):\n" + outText.readLines().take(30).join('\n')) }

def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = """android_merged_manifest=${new File(props['android.manifest']).absolutePath}
android_resource_apk=${apk.absolutePath}
android_custom_package=${props['android.package']}
"""
