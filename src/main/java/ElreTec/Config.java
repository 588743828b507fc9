package ElreTec;

/**
 * Fixed constants. The upload URL does not use the server address held in Globals.
 */
public class Config {

    //Image Upload url
    public static final String FILE_UPLOAD_URL ="http://203.0.113.22:5000/posting.php";

    //Image Directory name
    public static final String IMAGE_DIRECTORY_NAME ="Hskp";

}
