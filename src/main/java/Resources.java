import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Resource manager: resource id n is the file "/n" in the MIDlet's jar.
 */
class Resources {
	/**
	 * Reads the bytes of a resource.
	 *
	 * @param id resource id
	 * @return the resource's bytes, or null when it is missing or unreadable
	 */
	byte[] getBytes(int id) {
		InputStream in = getClass().getResourceAsStream("/" + id);
		if (in == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		try {
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n = in.read(buffer); n > 0; n = in.read(buffer))
				out.write(buffer, 0, n);
			in.close();
		} catch (IOException e) {
			return null;
		}
		return out.toByteArray();
	}

	/**
	 * Creates the image held by a resource.
	 *
	 * @param id resource id of a PNG file
	 * @return the decoded image
	 */
	Image getImage(int id) {
		byte[] data = getBytes(id);
		// A missing resource leaves data null, so this throws NullPointerException.
		return Image.createImage(data, 0, data.length);
	}
}
