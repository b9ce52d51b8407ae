/*
 * Maven goal that turns a war project's compiled classes and resolved dependencies into the XMA
 * layout below the web app's xma directory. execute checks the packaging and the descriptors, then
 * works out fast-development mode. It then runs its steps in a fixed order: create directories,
 * copy dependencies under version-less names, jar components and plugins with checksums, build the
 * common client jar, and publish jars and descriptors. The steps share nothing but the build
 * directories: each later step reads files that an earlier step wrote there.
 * createBuildDirectories also registers the xmachecksum and appdes Ant tasks, so it has to run
 * before any step that calls them.
 */
package org.codehaus.lanmezo.mojo.packager

import org.apache.maven.execution.MavenSession
import org.apache.maven.plugins.annotations.LifecyclePhase
import org.apache.maven.plugins.annotations.Mojo
import org.apache.maven.plugins.annotations.Parameter
import org.apache.maven.plugins.annotations.ResolutionScope
import org.apache.maven.project.MavenProject
import org.apache.tools.ant.DirectoryScanner
import org.apache.tools.ant.types.FileSet
import org.codehaus.groovy.maven.mojo.GroovyMojo

/**
 * Collects all runtime dependencies of a project and builds a new xma file. 
 *
 * @goal generate
 * @requiresDependencyResolution runtime
 * @phase package 
 * 
 */
@Mojo(name='generate', defaultPhase=LifecyclePhase.PACKAGE, requiresDependencyResolution=ResolutionScope.RUNTIME)
public class PackageMojo extends GroovyMojo {
	
	/**
	 * The name of the directory that should be parsed for the key app_descriptor.xml.
	 * 
	 * @parameter (property="appDescriptorDirectory", defaultValue="src/main/resources/xma")
	 * @required
	 */	 
	@Parameter(property='appDescriptorDirectory', defaultValue='src/main/resources/xma', required=true)
	private String appDescriptorDirectory                           

	/**
	 * File name-filter for xma component descriptors. Use this filter to insert multiple components into your application.
	 * 
	 * @parameter
	 */
	@Parameter
	private String xmaXmlFilter

	/**
	 * The name of the application descriptor Xml file
	 * 
	 * @parameter (property="appDescriptorFileName", defaultValue="app_descriptor.xml")
	 * @required
	 * 
	 */
	@Parameter(property='appDescriptorFileName', defaultValue='app_descriptor.xml', required=true)
	private String appDescriptorFileName

	/**
	 * The name of the plugins descriptor Xml file
	 * 
	 * @parameter (property="pluginsDescriptorFileName", defaultValue="plugins_descriptor.xml")
	 * @required
	 * 
	 */
	@Parameter(property='pluginsDescriptorFileName', defaultValue='plugins_descriptor.xml', required=true)
	private String pluginsDescriptorFileName

	/**
	 * A list of plugins. Each plugin is respresented in a plugin manifest.
	 * 
	 * @parameter 
	 */
		@Parameter
		private List plugins                                                      // List of all plugins
	 
	/**
	 * A list of components. Each component is respresented in a descriptor.
	 * 
	 * @parameter 
	 * @required
	 */
	@Parameter(required=true)
	private List components                                                   // List of all components

	/**
	 * A list of runtime dependencies that should be placed on the client.
	 * 
	 * @parameter 
	 */
	@Parameter
	private List clientLibraries									          // Runtime Libraries (deps) for client

   /**
	* A pattern to desribe which xma components (containing package paths) should be included in commonclient.jar
	* Amongst other things generated classes (i.e. nls), which are not included in components.jars, are added here.
	* 
	* @parameter
	* 
	*/
   @Parameter
   private List clientIncludes      

	/**
	 * The output directory for the intermediate build artifacts (component jars, plugin jars, ..).
	 * 
	 * @parameter (property="componentsBuildDirectory", defaultValue="${project.build.directory}/xmabuild/components")
	 * @required 
	 */
	@Parameter(property='componentsBuildDirectory', defaultValue='${project.build.directory}/xmabuild/components', required=true)
	private String componentsBuildDirectory
	
	/**
	 * The output directory for the intermediate build artifacts (component jars, plugin jars, ..).
	 * 
	 * @parameter (property="pluginsBuildDirectory", defaultValue="${project.build.directory}/xmabuild/plugins")
	 * @required 
	 */
	@Parameter(property='pluginsBuildDirectory', defaultValue='${project.build.directory}/xmabuild/plugins', required=true)
	private String pluginsBuildDirectory
	 
	/**
	 * The output directory for the intermediate build artifacts (server runtime, plugin jars, ..).
	 * 
	 * @parameter (property="dependenciesBuildDirectory", defaultValue="${project.build.directory}/xmabuild/dependencies")
	 * @required 
	 */
	@Parameter(property='dependenciesBuildDirectory', defaultValue='${project.build.directory}/xmabuild/dependencies', required=true)
	private String dependenciesBuildDirectory                                 // Temporary dir for deployment jars/libs

	/**
	 * The output directory for the generated app descriptor and components, client-rt directories.
	 * 
	 * @parameter (property="xmaDirectory", defaultValue="${project.build.directory}/${project.build.finalName}/xma") 
	 * @required
	 */
	@Parameter(property='xmaDirectory', defaultValue='${project.build.directory}/${project.build.finalName}/xma', required=true)
	private String xmaDirectory                                    

	/**
	 * The output directory for the component jars.
	 * 
	 * @parameter (property="componentsDirectory", defaultValue="${project.build.directory}/${project.build.finalName}/xma/components") 
	 * @required
	 */
	@Parameter(property='componentsDirectory', defaultValue='${project.build.directory}/${project.build.finalName}/xma/components', required=true)
	private String componentsDirectory                                    

	/**
	 * The output directory for the plugin jars.
	 * 
	 * @parameter (property="pluginsDirectory", defaultValue="${project.build.directory}/${project.build.finalName}/xma/plugins") 
	 * @required
	 */
	@Parameter(property='pluginsDirectory', defaultValue='${project.build.directory}/${project.build.finalName}/xma/plugins', required=true)
	private String pluginsDirectory                                    

	/**
	 * The output directory for the client runtime (xmartclient.jar, epbase.jar).
	 * 
	 * @parameter (property="clientRtDirectory", defaultValue="${project.build.directory}/${project.build.finalName}/xma/client-rt") 
	 * @required
	 */
	@Parameter(property='clientRtDirectory', defaultValue='${project.build.directory}/${project.build.finalName}/xma/client-rt', required=true)
	private String clientRtDirectory                                 

	/**
	 * The name of the commonclient-Jar to store client relevant information, so that server relevant
	 * meta data are not even sent to the client. 
	 * 
	 * @parameter (property="commonClientJarName", defaultValue="commonclient")
	 * @required
	 */
	@Parameter(property='commonClientJarName', defaultValue='commonclient', required=true)
	private String commonClientJarName  

   /**
	* The project currently being build.
	*
	* @parameter (property="project", required=true, readonly=true)
	*/
   @Parameter(defaultValue='${project}', readonly=true, required=true)
   MavenProject project

	 /**
	  * The current Maven session.
	  *
	  * @parameter (property="session", required=true, readonly=true)
	  */
	@Parameter(defaultValue='${session}', readonly=true, required=true)
	MavenSession session

	public void execute() {
		// Strips every listener from the Ant project used by the Groovy mojo, so the many jar and
		// copy tasks below report no Ant events through them.
		ant.project.getBuildListeners().each {  ant.project.removeBuildListener(it) }
		
		// fail ends the goal here, so any packaging other than war stops before a directory is
		// created.
		if (this.project.packaging != 'war') {
			fail("not a web project")
		}

		// The goal fails only when neither descriptor exists; either one alone is enough, and each
		// later step checks its own descriptor again.
		if (!appDescriptorFileExists() && !pluginsDescriptorFileExists()) {
			fail("required appDescriptorFile '${appDescriptorFileName}' not found in directory '${appDescriptorDirectory}'")
		}

		// Fast-development mode is on for goals containing jetty:run without clean, or when
		// boot.fdm is set. For example, "jetty:run" enables it and "clean jetty:run" does not. By
		// Groovy truth any non-empty boot.fdm value enables it, including the text false.
		Boolean cleanMode = session.goals.any{it=='clean'}
		Boolean jettyRun = session.goals.any{it=='jetty:run'}
		Boolean fastDevelopmentModeFromMavenGoals = jettyRun && !(cleanMode)
		Boolean fastDevelopmentMode = fastDevelopmentModeFromMavenGoals || System.env['boot.fdm']
	    if (fastDevelopmentMode) {
			log.info('openXma Fast-Development-Mode enabled')
		}

		// Must come first: the later steps write into these directories and call the custom Ant
		// tasks registered there.
		createBuildDirectories()

		copyDependencyArtifacts()
		
		jarComponentsAndCreateChecksum(fastDevelopmentMode)
		
		jarClientIncludes()

		copyComponentsAndApplicationDescriptor(fastDevelopmentMode)
	}

	boolean appDescriptorFileExists() {
		new File(this.appDescriptorDirectory,appDescriptorFileName).exists()
	}

	boolean pluginsDescriptorFileExists() {
		new File(this.appDescriptorDirectory,pluginsDescriptorFileName).exists()
	}

	void createBuildDirectories() {

		log.info("${project}")

		// The dependencies directory is always created, because copyDependencyArtifacts writes to
		// it whichever descriptor is present.
		ant.mkdir(dir:dependenciesBuildDirectory)
		
		if (appDescriptorFileExists()) {
			ant.mkdir(dir:componentsBuildDirectory)
			ant.mkdir(dir:"${componentsDirectory}")
			ant.mkdir(dir:"${clientRtDirectory}")
		}

		if (pluginsDescriptorFileExists()) {
			ant.mkdir(dir:pluginsBuildDirectory)
			ant.mkdir(dir:"${pluginsDirectory}")
		}

		// Registers the custom checksum and descriptor tasks under the names that ant.xmachecksum
		// and ant.appdes use below; their classes must be loadable from the plugin's classpath.
		ant.taskdef( name: 'xmachecksum', classname: 'at.spardat.xma.boot.antext.XMAChecksum' )
		ant.taskdef( name: 'appdes', classname: 'at.spardat.xma.boot.antext.AppDescriptor' )
	}

	void copyDependencyArtifacts() {
	  log.info("Copy xma runtime dependencies..")
	  (project.dependencyArtifacts + project.artifacts)
	  .unique()
	  .findAll {artifact -> !['test'].contains(artifact.scope) && !artifact.file.name.endsWith('.war') && !artifact.file.directory }
	  .each {artifact ->
		def extensionStartIndex = artifact.file.name.lastIndexOf('.')
		// The base name is everything before the last dot. For commons-lang-2.6.jar the base is
		// commons-lang-2.6 and the extension is jar.
		def fileName = (extensionStartIndex>=0) ? artifact.file.name.substring(0,extensionStartIndex) : artifact.file.name
		
		def fileNameExtension = artifact.file.name.split("\\.").last()
		
		// Only warns; an artifact with no dash is still copied, keeping its whole base name.
		if (fileName.split('-').size() <= 1) {
		    log.warn("Artifact ${artifact.file.name} does not contain a valid '-' separator between artifactname and version!")
		}
		// remove version of artifact name
		def fileNameWithoutVersion = null
		// Drops each dash-separated part whose text before its first dot is a number, and any part
		// that is exactly SNAPSHOT. Tracing commons-lang-2.6: 2.6 is dropped, giving
		// commons-lang.jar. A part with no dot, such as the 1 in foo-1-SNAPSHOT, is kept, giving
		// foo-1.
		fileName.split('-').each {fileNamePart ->
		// ignore version string beginning with a number
		def indexOfFirstDot = fileNamePart.indexOf('.')
		def partBeforeFirstDot = (indexOfFirstDot >=0) ? fileNamePart.substring(0, indexOfFirstDot) : ''
		  if (!partBeforeFirstDot.isNumber() && fileNamePart != "SNAPSHOT") {
		      fileNameWithoutVersion = (fileNameWithoutVersion == null) ? fileNamePart : fileNameWithoutVersion + '-' + fileNamePart
		  }
		} 
		// copy renamed dependency
	    ant.copy(tofile:"${dependenciesBuildDirectory}/${fileNameWithoutVersion}.${fileNameExtension}", file:"${artifact.file}")
	  }
	}
	  
    /**
     * In fast-development mode the existing component and plugin jars are left as they are, but
     * client libraries are still copied.
     */
    void jarComponentsAndCreateChecksum(def fastDevelopmentMode) {
		
		if (!fastDevelopmentMode) {
			packComponents()
			packPlugins()
		}

		copyClientLibraries()
	}

	void packComponents() {

		if (appDescriptorFileExists()) {
			log.info("Package component jars..")
		 
			def processedComponents = new HashSet()
			def componentNames = new HashSet()
			// An entry is either name=package or a bare package path whose last segment is the
			// name. For example, com/x/Orders gives Orders, and Ord=com/x/orders/ gives Ord with
			// the trailing slash removed. A null list iterates nothing in Groovy.
			components.each { componentNameAndPackage ->
				def componentSplitted = componentNameAndPackage.split('=')
				def componentName = null
				def componentPackage = null
				if(componentSplitted.size()>1){
				   componentName = componentSplitted[0]
				   componentPackage = componentSplitted[1]
				}else{
				   componentPackage = componentSplitted[0]
				   def componentPath = componentNameAndPackage.split('/')
				   componentName = componentPath[componentPath.length -1] 
				}
				if(componentPackage.endsWith("/")){
				   componentPackage = componentPackage.substring(0,componentPackage.length()-1)
				}
				packComponent(componentName, componentPackage)
				// Recording the package lets the scan below skip a component that was also listed
				// explicitly.
				processedComponents.add(componentPackage)
				if (componentNames.contains(componentName)) {
					fail("Component name is not unique '${componentName}', the component must be renamed.")
				}
				componentNames.add(componentName)
			} 
	
			if (components == null || components.isEmpty() || xmaXmlFilter != null) {
				if (xmaXmlFilter == null) xmaXmlFilter = "**/*.xma"
	
				log.info("Searching for xma components with: '${xmaXmlFilter}'")
	
				def fileSet = new FileSet()
				fileSet.setProject(ant.project)
				fileSet.setDir(new File(project.build.sourceDirectory))
				fileSet.setIncludes(xmaXmlFilter)
										
				DirectoryScanner ds = fileSet.getDirectoryScanner(ant.project)
				String[] filesInSet = ds.getIncludedFiles()
				for (def i=0; i<filesInSet.length; i++) {
					def compXmaName = filesInSet[i]
					// Windows separators are normalised so that the package matches the slash form
					// used in the jar includes.
					compXmaName = compXmaName.replace("\\","/")
					log.info("Found xma component xml: '${compXmaName}'")
				
					// For com/x/orders/Orders.xma, the package is com/x/orders and the name is
					// Orders.
					def componentPackage = compXmaName.substring(0,compXmaName.lastIndexOf("/"))
					def componentName = compXmaName.substring(compXmaName.lastIndexOf("/")+1, compXmaName.lastIndexOf("."))
					
					if (!processedComponents.contains(componentPackage)) {
						packComponent(componentName, componentPackage)
						
						processedComponents.add(componentPackage)
						
						if (componentNames.contains(componentName)) {
							fail("Component name is not unique '${componentName}', the component must be renamed.")
						}
						componentNames.add(componentName)
					} else {
						log.info("Component already packed, skipping now: '${componentPackage}'")
					}	
				}
			}

			// Fails if neither the list nor the scan produced any component.
			if (componentNames.isEmpty()) fail("No component has been packed. This might not be what you want, so you maybe want to check your config.")
		}
	}

	/**
	 * Builds two jars per component from the compiled classes, naming them with the lowercased
	 * name, for example ordersclient.jar and ordersserver.jar. The server pattern keeps only files
	 * directly inside a server folder out of the client jar, and the client pattern does the same
	 * for the server jar. Only the client jar gets a checksum.
	 */
	void packComponent(def componentName, def componentPackage) {
		log.info("Package client/server component '${componentName}'..")
			
		ant.jar( destfile : "${componentsBuildDirectory}/${componentName.toLowerCase()}client.jar", basedir : "${project.build.outputDirectory}", includes : "${componentPackage}/**", excludes : "${componentPackage}/**/server/*.*")
		ant.xmachecksum(file: "${componentsBuildDirectory}/${componentName.toLowerCase()}client.jar")
		ant.jar( destfile : "${componentsBuildDirectory}/${componentName.toLowerCase()}server.jar", basedir : "${project.build.outputDirectory}", includes : "${componentPackage}/**", excludes : "${componentPackage}/**/client/*.*")
	}

	void packPlugins() {
		if (pluginsDescriptorFileExists()) {
			log.info("Package plugin jars..")

			def pluginNames = new HashSet()
			// Each entry is name=pattern, and the pattern is used verbatim as the jar's Ant
			// includes. Set.add returns false for a repeated name, so a duplicate fails before its
			// jar is built.
			plugins.each { pluginNameAndPackage ->
				def splittedName = pluginNameAndPackage.split('=')
				def pluginName = splittedName[0]
				def pluginPackages = splittedName[1]
				if (!pluginNames.add(pluginName)) {
					fail("Plugin name is not unique '${pluginName}', the plugin must be renamed.")
				}	
				ant.jar( destfile : "${pluginsBuildDirectory}/${pluginName.toLowerCase()}.jar", basedir : "${project.build.outputDirectory}", includes : "${pluginPackages}")
				ant.xmachecksum(file: "${pluginsBuildDirectory}/${pluginName.toLowerCase()}.jar")
			}
		}
	}	

	void copyClientLibraries() {
		log.info("Copy client libraries..")
		
		// Each entry is libraryName=folder, with the folder relative to xmaDirectory. The source
		// is the version-less copy made by copyDependencyArtifacts, so for example swt=lib copies
		// dependencies/swt.jar to xma/lib/swt.jar.
		clientLibraries.each { jarNameAndDestinationDirectory ->
			def splitted = jarNameAndDestinationDirectory.split('=')
			def libraryName = splitted[0]
			def destinationFolder = splitted[1]
			def destFolderFile = new File(xmaDirectory, destinationFolder)
			if(!destFolderFile.exists()){
			   ant.mkdir(dir:xmaDirectory+ File.separator + destinationFolder)
			}
			ant.copy(tofile:"${xmaDirectory}/${destinationFolder}/${libraryName}.jar", file:"${dependenciesBuildDirectory}/${libraryName}.jar")
			ant.xmachecksum(file: "${xmaDirectory}/${destinationFolder}/${libraryName}.jar")
	    }	       
	}

	void jarClientIncludes() {
		if (clientIncludes!=null) {
			log.info("Package common client includes..")

			clientIncludes.each { clientIncludePath ->
				log.info(clientIncludePath)
			}
			
			// update:true adds the matched classes to an existing common client jar rather than
			// starting a new one, and the patterns are joined into one comma-separated Ant
			// includes list. The jar lands in the components build directory, from which the next
			// step publishes it.
			ant.jar( destfile : "${componentsBuildDirectory}/${commonClientJarName}.jar", update:true ) {
				fileset(dir : "${project.build.outputDirectory}", includes : "${clientIncludes.join(",")}")
			}
			ant.xmachecksum(file: "${componentsBuildDirectory}/${commonClientJarName}.jar")
		}
	}
	
	void copyComponentsAndApplicationDescriptor(def fastDevelopmentMode) {
		if (appDescriptorFileExists()) {
			log.info("Copy components jars to ${componentsDirectory}")
			// The excludes keep every server jar out of the published directory. The pattern also
			// matches names that continue after .jar.
			ant.copy(todir:"${componentsDirectory}", "preservelastmodified":"true") {
				fileset(dir:"${componentsBuildDirectory}", includes : '*.jar*', excludes: '*server.jar*')
		    }

			log.info("Copy client jars to ${clientRtDirectory}")
			// When the dependencies include xmabootrt.zip, it is unpacked in place, and the two
			// runtime jars below are then taken from that same directory.
			if (new File("${dependenciesBuildDirectory}/xmabootrt.zip").exists()) ant.unzip(src:"${dependenciesBuildDirectory}/xmabootrt.zip", dest:"${dependenciesBuildDirectory}")
			ant.copy(todir:"${clientRtDirectory}", file:"${dependenciesBuildDirectory}/xmartclient.jar","preservelastmodified":"true")
			ant.xmachecksum(file: "${clientRtDirectory}/xmartclient.jar")
			ant.copy(todir:"${clientRtDirectory}", file:"${dependenciesBuildDirectory}/epbase.jar","preservelastmodified":"true")
			ant.xmachecksum(file: "${clientRtDirectory}/epbase.jar")
		}

		if (pluginsDescriptorFileExists()) {
			log.info("Copy plugin jars to ${pluginsDirectory}")
			ant.copy(todir:"${pluginsDirectory}", preservelastmodified:"true") {
				fileset(dir:"${pluginsBuildDirectory}", includes : '*.jar*')
		    }
		}
	   
		log.info("Prepare xma application descriptors..")
		// Copies the whole descriptor directory, so appdes below processes the copies in
		// xmaDirectory and not the source files.
		ant.copy(todir:"${xmaDirectory}", "preservelastmodified":"true"){
		 	fileset(dir:"${appDescriptorDirectory}", includes : '**/*.*')
		}
		
		if (appDescriptorFileExists()) {
			// Each descriptor is processed separately and receives the fast-development flag
			// worked out in execute.
			ant.appdes( dir:"${xmaDirectory}", file:"${appDescriptorFileName}", fdm : fastDevelopmentMode)
		}	
        if (pluginsDescriptorFileExists()) {
			ant.appdes( dir:"${xmaDirectory}", file:"${pluginsDescriptorFileName}", fdm : fastDevelopmentMode)
		}
	}
}
