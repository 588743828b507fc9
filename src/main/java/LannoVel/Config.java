/*
 * Holds fixed settings: a form upload endpoint and an image directory name.
 */
package LannoVel;

public class Config {
	// file upload url
	public static final String FILE_UPLOAD_URL = "http://203.0.113.10:5000/posting.php";

	public static final String IMAGE_DIRECTORY_NAME = "Hskp";

}
