/*
 * Stand-in for the client runtime's appdes Ant task, which can't be had here: parses the
 * descriptor dir/file as XML, sets its root element's fdm attribute to the fast-development flag
 * and writes it back.
 */
package at.spardat.xma.boot.antext

import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.apache.tools.ant.BuildException
import org.apache.tools.ant.Task

class AppDescriptor extends Task {

	File dir
	String file
	boolean fdm

	void execute() {
		def descriptor = new File(dir, file)
		def document
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(descriptor)
		} catch (Exception e) {
			throw new BuildException("descriptor ${descriptor} can't be read: ${e.message}", e)
		}
		document.documentElement.setAttribute('fdm', String.valueOf(fdm))
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(descriptor))
	}
}
