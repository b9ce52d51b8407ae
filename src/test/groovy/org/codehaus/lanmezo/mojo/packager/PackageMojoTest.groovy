/*
 * Runs PackageMojo end to end against a throwaway war project in a temporary folder, then inspects
 * the files it leaves behind. setUp writes stub class files and builds the project. The helpers
 * add descriptors and dependency artifacts, and they must be called before run, since the mojo
 * reads them when it executes. run merges each test's parameters over descriptor-like defaults,
 * sets the mojo's fields and captures info and warn messages into logged. Assertions read the
 * built jars, the published files with their md5 companions, and the fdm attribute of the
 * descriptors.
 */
package org.codehaus.lanmezo.mojo.packager

import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.apache.maven.artifact.Artifact
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.execution.DefaultMavenExecutionRequest
import org.apache.maven.execution.MavenSession
import org.apache.maven.plugin.MojoExecutionException
import org.apache.maven.plugin.logging.SystemStreamLog
import org.apache.maven.project.MavenProject
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class PackageMojoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder()

	/**
	 * target and xma are not created here; the mojo builds under target/xmabuild and publishes
	 * under target/app/xma.
	 */
	File classes, sources, descriptors, target, xma
	MavenProject project
	/**
	 * Holds every artifact added through dependency(); setUp hands this set to project.artifacts.
	 */
	Set<Artifact> artifacts = []
	/**
	 * Collects the info and warn messages of the latest runs in order; tests clear it between
	 * runs.
	 */
	List logged = []

	@Before
	void setUp() {
		classes = tmp.newFolder('classes')
		sources = tmp.newFolder('src')
		descriptors = tmp.newFolder('descriptors')
		target = new File(tmp.root, 'target')
		xma = new File(target, 'app/xma')
		project = new MavenProject()
		project.packaging = 'war'
		project.build.outputDirectory = classes.path
		project.build.sourceDirectory = sources.path
		project.dependencyArtifacts = [] as Set
		project.artifacts = artifacts
		// Four packages give patterns to match: orders and customers have client and server
		// classes, while shared and reports have one class each.
		touch(classes, 'com/x/orders/client/OrdersClient.class', 'com/x/orders/server/OrdersServer.class',
			'com/x/customers/client/CustomersClient.class', 'com/x/customers/server/CustomersServer.class',
			'com/x/shared/Texts.class', 'com/x/reports/Report.class')
	}

	// the parameters as the plugin descriptor sets them, with its defaults
	void run(Map parameters, List goals = ['package']) {
		// The session carries only the goal list, which is what the fast-development test varies.
		def mojo = new PackageMojo(project: project, session: new MavenSession(null, null, new DefaultMavenExecutionRequest().setGoals(goals), null))
		// Each GString here is evaluated against target and xma at call time, so the paths follow
		// the current temporary folder.
		def defaults = [appDescriptorDirectory: descriptors.path, appDescriptorFileName: 'app_descriptor.xml',
			pluginsDescriptorFileName: 'plugins_descriptor.xml', commonClientJarName: 'commonclient',
			componentsBuildDirectory: "${target}/xmabuild/components", pluginsBuildDirectory: "${target}/xmabuild/plugins",
			dependenciesBuildDirectory: "${target}/xmabuild/dependencies", xmaDirectory: "${xma}",
			componentsDirectory: "${xma}/components", pluginsDirectory: "${xma}/plugins", clientRtDirectory: "${xma}/client-rt"]
		(defaults + parameters).each { name, value -> mojo.@"$name" = value instanceof GString ? value.toString() : value }
		// Only info and warn are captured; other levels still go to the console.
		mojo.log = new SystemStreamLog() {
			void info(CharSequence message) { logged << message.toString() }
			void warn(CharSequence message) { logged << message.toString() }
		}
		mojo.execute()
	}

	static void touch(File root, String... paths) {
		// Each file's content is its own relative path, so a copied file can be identified by its
		// text, as the zip runtime test does.
		paths.each { def file = new File(root, it); file.parentFile.mkdirs(); file.text = it }
	}

	Artifact dependency(String fileName, String scope = 'compile') {
		// The whole file name is used as the artifact id with version '1', so the mojo's renaming
		// has to work from the file name.
		def artifact = new DefaultArtifact('g', fileName, '1', scope, 'jar', null, new DefaultArtifactHandler('jar'))
		artifact.file = new File(tmp.root, "repo/${fileName}")
		// A file or directory prepared beforehand, such as the runtime zip or dir-1.0, is kept
		// rather than overwritten.
		if (!artifact.file.exists()) touch(tmp.root, "repo/${fileName}")
		artifacts << artifact
		artifact
	}

	// an application descriptor and the client runtime among the dependencies
	void application(List runtime = ['xmartclient-1.0.jar', 'epbase-1.0.jar']) {
		new File(descriptors, 'app_descriptor.xml').text = '<application/>'
		runtime.each { dependency(it) }
	}

	void pluginsDescriptor() {
		new File(descriptors, 'plugins_descriptor.xml').text = '<plugins/>'
	}

	static List entries(File jar) {
		// Directory entries and META-INF are dropped so that only the packed class paths are
		// compared.
		new ZipFile(jar).withCloseable { zip -> zip.entries().toList()*.name.findAll { !it.endsWith('/') && !it.startsWith('META-INF') } }
	}

	String fdm(String descriptor) {
		new XmlSlurper().parse(new File(xma, descriptor)).@fdm.text()
	}

	void assertPublished(String path) {
		assert new File(xma, path).isFile()
		assert new File(xma, "${path}.md5").isFile()
	}

	@Test
	void packsComponentsAndPublishesClientJarsRuntimeAndDescriptor() {
		application()
		run(components: ['Orders=com/x/orders'])
		assert entries(new File(target, 'xmabuild/components/ordersclient.jar')) == ['com/x/orders/client/OrdersClient.class']
		assert entries(new File(target, 'xmabuild/components/ordersserver.jar')) == ['com/x/orders/server/OrdersServer.class']
		assertPublished('components/ordersclient.jar')
		// Only the client jar and its checksum reach the published components folder, not the
		// server jar.
		assert new File(xma, 'components').list().sort() == ['ordersclient.jar', 'ordersclient.jar.md5']
		assertPublished('client-rt/xmartclient.jar')
		assertPublished('client-rt/epbase.jar')
		assert fdm('app_descriptor.xml') == 'false'
	}

	@Test
	void packsAndPublishesPlugins() {
		pluginsDescriptor()
		run(plugins: ['Reports=com/x/reports/**'])
		assert entries(new File(xma, 'plugins/reports.jar')) == ['com/x/reports/Report.class']
		assertPublished('plugins/reports.jar')
		assert fdm('plugins_descriptor.xml') == 'false'
		assert !new File(xma, 'components').exists()
	}

	@Test
	void copiesClientLibrariesIntoTheirFolder() {
		pluginsDescriptor()
		dependency('commons-lang-2.6.jar')
		run(clientLibraries: ['commons-lang=lib'])
		assertPublished('lib/commons-lang.jar')
	}

	@Test
	void jarsClientIncludesIntoTheCommonClientJar() {
		application()
		run(components: ['Orders=com/x/orders'], clientIncludes: ['com/x/shared/**', 'com/x/reports/**'])
		assert entries(new File(xma, 'components/commonclient.jar')).sort() == ['com/x/reports/Report.class', 'com/x/shared/Texts.class']
		assertPublished('components/commonclient.jar')
	}

	@Test
	void copiesDependenciesUnderVersionlessNames() {
		pluginsDescriptor()
		['commons-lang-2.6.jar', 'lib-1.0-SNAPSHOT.jar', 'tool-1-SNAPSHOT.jar', 'plain.jar'].each { dependency(it) }
		dependency('junit-4.13.jar', 'test')
		dependency('other-1.0.war')
		new File(tmp.root, 'repo/dir-1.0').mkdirs()
		dependency('dir-1.0')
		run([:])
		// Traced: commons-lang-2.6.jar becomes commons-lang.jar and tool-1-SNAPSHOT.jar becomes
		// tool-1.jar. The test-scoped jar, the war and the directory are all absent. plain.jar
		// keeps its name and logs a warning.
		assert new File(target, 'xmabuild/dependencies').list().sort() == ['commons-lang.jar', 'lib.jar', 'plain.jar', 'tool-1.jar']
		assert logged.any { it.contains("plain.jar does not contain a valid '-' separator") }
	}

	@Test
	void componentsFromNameAndPackageBarePathAndScan() {
		application()
		touch(sources, 'com/x/orders/Orders.xma', 'com/x/customers/Customers.xma')
		// 'Ord=' names the first component explicitly, and the bare path yields 'shared'. The .xma
		// scan then finds customers, plus orders again, which is skipped as already packed.
		run(components: ['Ord=com/x/orders/', 'com/x/shared/'], xmaXmlFilter: '**/*.xma')
		assert new File(target, 'xmabuild/components').list().findAll { it.endsWith('client.jar') }.sort() ==
			['customersclient.jar', 'ordclient.jar', 'sharedclient.jar']
		assert entries(new File(target, 'xmabuild/components/ordclient.jar')) == ['com/x/orders/client/OrdersClient.class']
		assert logged.contains("Component already packed, skipping now: 'com/x/orders'")
	}

	@Test
	void takesTheClientRuntimeFromAnXmabootrtZip() {
		application([])
		def zip = new File(tmp.root, 'repo/xmabootrt-2.1.zip')
		zip.parentFile.mkdirs()
		new ZipOutputStream(zip.newOutputStream()).withCloseable { out ->
			['xmartclient.jar', 'epbase.jar'].each { out.putNextEntry(new ZipEntry(it)); out.write(it.bytes); out.closeEntry() }
		}
		dependency('xmabootrt-2.1.zip')
		// No plain runtime jars are among the dependencies here, so the published client runtime
		// can only come from the zip's entries.
		run(components: ['com/x/orders'])
		assert new File(xma, 'client-rt/xmartclient.jar').text == 'xmartclient.jar'
		assertPublished('client-rt/epbase.jar')
	}

	@Test
	void fastDevelopmentModeOnlyForJettyRunWithoutClean() {
		application()
		pluginsDescriptor()
		def parameters = [components: ['com/x/orders'], plugins: ['Reports=com/x/reports/**']]
		// jetty:run without clean sets fdm to true in both descriptors and builds no jars. Adding
		// clean to the same parameters restores normal packing.
		run(parameters, ['jetty:run'])
		assert logged.contains('openXma Fast-Development-Mode enabled')
		assert !new File(target, 'xmabuild/components/ordersclient.jar').exists()
		assert !new File(target, 'xmabuild/plugins/reports.jar').exists()
		assert fdm('app_descriptor.xml') == 'true' && fdm('plugins_descriptor.xml') == 'true'

		logged.clear()
		run(parameters, ['clean', 'jetty:run'])
		assert !logged.contains('openXma Fast-Development-Mode enabled')
		assertPublished('components/ordersclient.jar')
		assert fdm('app_descriptor.xml') == 'false'
	}

	@Test
	void refusals() {
		// Yields the exception message, or null when run completes without refusing.
		def refusal = { Map parameters -> try { run(parameters) } catch (MojoExecutionException e) { e.message } }
		project.packaging = 'jar'
		assert refusal([:]) == 'not a web project'
		project.packaging = 'war'
		assert refusal([:]) == "required appDescriptorFile 'app_descriptor.xml' not found in directory '${descriptors.path}'"
		application()
		pluginsDescriptor()
		assert refusal(components: ['A=com/x/orders', 'A=com/x/customers']) == "Component name is not unique 'A', the component must be renamed."
		// An empty component list passes the descriptor checks but packs nothing, so this refusal
		// is checked by its prefix only.
		assert refusal(components: []).startsWith('No component has been packed.')
		assert refusal(components: ['com/x/orders'], plugins: ['P=com/x/reports/**', 'P=com/x/shared/**']) == "Plugin name is not unique 'P', the plugin must be renamed."
	}
}
