package CaldeZo;

/**
 * The ADHOC tab: the PMS tab's list, of the Adhoc messages.
 */
public class Adhoc extends Pms {

    //  Only Adhoc messages, newest first
    {
        query = "SELECT createDate,type,message,messageID,read,mPhoto FROM " + "message " + "where type = 'Adhoc' order by createDate desc";
    }
}
