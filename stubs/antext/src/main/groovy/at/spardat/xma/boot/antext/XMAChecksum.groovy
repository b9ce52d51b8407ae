/*
 * Stand-in for the client runtime's xmachecksum Ant task, which can't be had here: writes the MD5
 * checksum of a file's bytes, as hex, into a file beside it named as the file plus '.md5'.
 */
package at.spardat.xma.boot.antext

import java.security.MessageDigest
import org.apache.tools.ant.BuildException
import org.apache.tools.ant.Task

class XMAChecksum extends Task {

	File file

	void execute() {
		if (file == null || !file.isFile()) throw new BuildException("file to checksum not found: ${file}")
		def digest = MessageDigest.getInstance('MD5').digest(file.bytes)
		new File(file.path + '.md5').text = digest.encodeHex().toString()
	}
}
