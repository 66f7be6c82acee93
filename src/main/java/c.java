import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Resource manager: resource id n is the file "/n" in the MIDlet's jar.
 */
class c {
	/**
	 * Reads the bytes of a resource.
	 *
	 * @param id resource id
	 * @return the resource's bytes, or null when it is missing or unreadable
	 */
	byte[] a_2(int id) {
		InputStream in = getClass().getResourceAsStream("/" + id);
		if (in == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		try {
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
	Image a(int id) {
		byte[] data = a_2(id);
		return Image.createImage(data, 0, data.length);
	}
}
