package TelleNex;

/**
 * Holds only constants; nothing here changes at run time.
 */
public class Config {
    // File upload url (replace the ip with your server address)
    public static final String FILE_UPLOAD_URL = "http://203.0.113.10:5000/posting.php";
    // Directory name to store captured images
    public static final String IMAGE_DIRECTORY_NAME = "Hskp";
}
