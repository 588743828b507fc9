/*
 * Holds one shared, process-wide object with the session state that screens and the push-message
 * service read and write: the login and user id, the current Context and Activity, job and photo
 * lists, permission strings and page flags. getInstance creates it lazily; every other accessor is
 * an unsynchronized plain field read or write. List getters return the stored list itself, so
 * callers that change a returned list change the shared state. throwExceptionAndWriteToLocalDB
 * depends on setContext and setUserId having been called earlier, because it reads both fields
 * when it writes a row to the local "Debug" table.
 */
package hk.com.peltalia.iconnectv1;

import ElreTec.AllJobInfo;

import TelleNex.Pager;

import LostAndFound.ItemLocation;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;

public class Globals {

    /**
     * Stays null until the first getInstance call; only that method assigns it.
     */
    private static Globals instance;
    private Timer _timer;
    private Activity _activity;
    private String _login;
    private String _path;
    private String _room;
    private String _lostItemName;
    private ArrayList<AllJobInfo> _selectedJob;
    private ArrayList<ItemLocation> _itemLocation;
    /**
     * Both lists start empty, so the add methods work without a setter being called first.
     */
    private ArrayList<String> _resourceIDs = new ArrayList<String>();
    private ArrayList<String> _jobPhotoPath = new ArrayList<String>();
    private String _jobLocationId;
    private String _jobRoom;
    private String _locationMode;
    /**
     * Starts true; only setCameraOngoing changes it.
     */
    private Boolean _cameraOngoing=true;
    /**
     * A separate counter set by callers; it is not tied to the size of _jobPhotoPath, which
     * getJobImageCount reports.
     */
    private int _imageCount=1;
    /**
     * Default of 2, returned by getDeleteHistoryDay until setDeletehistoryday replaces it.
     */
    private int _day=2;
    private String _dutyControl;
    private String _multiProperty;
    private String _currentLanguage;
    private String _minibarPostingRight;
    private String _linenRight;
    
    /**
     * Starts as "0", while the minibar and linen rights start null until their setters run.
     */
    private String _roomStatusPostingRight="0";
    private Boolean _cyvaRiaFragmentAfterPosting;
    private Boolean _onJobDispatchPage;
    private Boolean _bypassVersionCheck;
    private Context _context;
    
    private Boolean _tabPageBrowsed;
    private int _pushNotificationService;
    private int _lastPushNotificationType;
    private int _lastTabIndex;
    
    private Boolean _pendingBeingReloaded;
    private String _networkErrMsg;
    private String _activeRoomNo;
    
    /**
     * Private so that getInstance is the only way to get an instance; _pushNotificationService has
     * no setter, so it stays 1.
     */
    private Globals(){ 
    	_activeRoomNo = "";
    	_cyvaRiaFragmentAfterPosting=false;
		_onJobDispatchPage =false;
		_bypassVersionCheck =false;
		_tabPageBrowsed=false;
		_pushNotificationService=1;
		_lastPushNotificationType=1;		// 1->new job, 2->adhoc msg, 3->pms
		_lastTabIndex=0;
		_pendingBeingReloaded=false;
		// Default text that getNetworkErrMsg returns until setNetworkErrMsg replaces it.
		_networkErrMsg="Network connection problem - please try again.";
    }
    
    public void setTelleNex(String messge){
    	_telleNex=messge;
    	
    }
    public void setLostItemName(String item){
    	_lostItemName=item;
    }
    
	public void setItemLocation(ArrayList<ItemLocation> items){
	
	_itemLocation=items;
		
	}
	 
	public void setLogin(String p){
		
		_login=p;
		
	}
	public void setContext(Context context){
		_context=context;
	}
	
	public void setRoom(String p){
		
		_room=p;
		
	}
	
	public void setPath(String p){
		
		_path=p;
		
	}
	
	public void setTimer(Timer t){
		_timer=t;
	
	}
	
	
	public void setActivity(Activity t){
		_activity=t;
	
	}
	// Current login user maid_id
	private String _userId;
 
	public void setUserId(String maid_id)
    {
	    _userId = maid_id;
    }
    
    private ArrayList<Pager> _pagers;
    
    private String _telleNex;
    
    /**
     * Stores the caller's list reference, so later changes the caller makes to that list show up
     * through getArray.
     */
    public void setArray(ArrayList<Pager> tmpdata){
        _pagers = tmpdata;
    }
    
    public void setJobArray(ArrayList<AllJobInfo> tmpdata){
        _selectedJob = tmpdata;
    }
    public void setJobRoom(String room) {
        _jobRoom = room;
    }
    public void setLocationMode(String mode) {
    	_locationMode=mode;
    }
    public void setCameraOngoing(boolean flag) {
    	_cameraOngoing=flag;
    }
    
    public void setJobLocationId(String id) {
    	_jobLocationId=id;
    }
    public void setImageCount(int n) {
    	_imageCount=n;
    }
    /**
     * Replaces the list that addjobPhotoPath appends to; passing null makes the next
     * addjobPhotoPath or getJobImageCount call throw NullPointerException.
     */
    public void setjobPhotoPath(ArrayList<String> path) {
    	_jobPhotoPath=path;
    }

    public void setDeletehistoryday(int day){
    	this._day = day;
	}
    
    public void setDutyControl(String dutyControl){
    	this._dutyControl = dutyControl;
    }
    
    public void setMultiProperty(String multiProperty){
    	this._multiProperty = multiProperty;
    }
    
    public void setLanguage(String language){
    	this._currentLanguage = language;
    }
    
    public void setRoomStatusPostingRight (String right) {
    	this._roomStatusPostingRight=right;
    }
    
    public void setMinibarPostingRight (String right) {
    	this._minibarPostingRight=right;
    }
    
    public void setLinenRight (String right) {
    	this._linenRight=right;
    }
    
    public void setActiveRoomNo (String activeRoom) {
    	this._activeRoomNo=activeRoom;
    }
    
    public void setCyvaRiaFragmentAfterPosting (boolean cyvaRiaFragmentAfterPosting) {
    	this._cyvaRiaFragmentAfterPosting=cyvaRiaFragmentAfterPosting;
    }
    
    public void setOnJobDispatchPage (boolean onJobDispatchPage) {
    	this._onJobDispatchPage=onJobDispatchPage;
    }
    
    public void setBypassVersionCheck (boolean bypassVersionCheck) {
    	this._bypassVersionCheck=bypassVersionCheck;
    }
    
    public void setTabPageBrowsed (boolean displayed) {
    	this._tabPageBrowsed=displayed;
    }
    
    public void setLastPushNotificationType (int type) {
    	this._lastPushNotificationType=type;
    }
    
    public void setLastTabIndex (int index) {
    	this._lastTabIndex=index;
    }
    
    public void setPendingBeingReloaded (boolean reload) {
	this._pendingBeingReloaded = reload;
    }
    
    public void setNetworkErrMsg (String msg) {
	this._networkErrMsg = msg;
    }
    
    
    

    
    /**
     * Does not rethrow: it stores the failure as one row in the "Debug" table of the "Ccs3"
     * database and catches every error of its own, including a null _context when setContext was
     * never called, logging it instead. For example, tag "A", className "B", functionName "C" give
     * the errMessage "A B C: " followed by the exception's toString.
     */
    public void throwExceptionAndWriteToLocalDB (String tag, String className, String functionName, Exception e){
    	String maid_id = _userId;
    	try {
    		// Locale.US keeps the timestamp digits and layout fixed whatever the device locale is,
    		// e.g. "2024-01-31 08:05:09" style text.
    		String received = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    		SQLiteDatabase mobileDB = _context.openOrCreateDatabase("Ccs3", Context.MODE_PRIVATE, null);
    		// messageID is the current epoch milliseconds as text, so two entries written in the
    		// same millisecond get the same id.
    		mobileDB.execSQL("INSERT INTO Debug (messageID, user, received, errMessage) VALUES (?,?,?,?)",
    				new Object[] { String.valueOf(System.currentTimeMillis()), maid_id, received,
    						tag + " " + className + " " + functionName + ": " + e });
    		mobileDB.close();
    	} catch (Exception ex) {
    		Log.e("Log_tag", "Failed to write the debug log", ex);
    	}
    }
    
    
    public String getTelleNex (){
    	return _telleNex;
    }
    
    public String getItemName(){
    	return _lostItemName;
    }
    
    public ArrayList<ItemLocation> getItemLocation(){
    	return _itemLocation;
    }
	
	public String getLogin(){
		
		return _login;
		
	}
	
	
    public ArrayList<AllJobInfo> getJobArray(){
        return _selectedJob;
    }

    public void addResourceIDs(String resId) {
        _resourceIDs.add(resId);
    }
    /**
     * Replaces the list instead of clearing it, so a list obtained earlier from getResourceIDs
     * keeps its old entries.
     */
    public void removeResourceIDs() {
        _resourceIDs = new ArrayList<String>();
    }
    public void addjobPhotoPath(String photoPath) {
        _jobPhotoPath.add(photoPath);
    }    public void removejobPhotoPath() {
        _jobPhotoPath = new ArrayList<String>();
         }
    public ArrayList<String> getjobPhotoPath(){
    	return _jobPhotoPath;
    }
    public String getJobLocationId(){
    	return _jobLocationId;
    }
    
    public Boolean getCameraOngoing(){
    	return _cameraOngoing;
    }
    
    public String getLocationMode(){
    	return _locationMode;
    }
    
    public String getJobRoom() {
        return _jobRoom;
    }
    public ArrayList<String> getResourceIDs() {
        return _resourceIDs;
    }
    
    public String getDutyControl(){
    	return this._dutyControl;
    }
    
    public String getMultiProperty(){
    	return this._multiProperty;
    }
    
    public String getRoomStatusPostingRight () {
    	return this._roomStatusPostingRight;
    }
    
    public String getMinibarPostingRight () {
    	return this._minibarPostingRight;
    }
    
    public String getLinenRight () {
    	return this._linenRight;
    }
    
    public String getActiveRoomNo () {
    	return this._activeRoomNo;
    }
    
    public Boolean getCyvaRiaFragmentAfterPosting () {
    	return this._cyvaRiaFragmentAfterPosting;
    }
    
    public Boolean getOnJobDispatchPage () {
    	return this._onJobDispatchPage;
    }
    
    public Boolean getBypassVersionCheck () {
    	return this._bypassVersionCheck;
    }
    
    public Boolean getTabPageBrowsed () {
    	return this._tabPageBrowsed;
    }
    
    public int getPushNotificationService(){
    	return this._pushNotificationService;
    }
    
    public int getLastPushNotificationType () {
    	return this._lastPushNotificationType;
    }
    
    public int getLastTabIndex () {
    	return this._lastTabIndex;
    }
    
    public Boolean getPendingBeingReloaded () {
	return this._pendingBeingReloaded;
    }
    
    public String getNetworkErrMsg () {
	return this._networkErrMsg;
    }
    
    /**
     * Returns a fixed base URL ending in a slash; no setter exists for it.
     */
    public String getAppServerIp(){
		
    	return "http://appserver.example:9001/";
		
	}

	public String getPath(){
		
		return _path;
		
	}
	
	public Timer getTimer(){
		
		return _timer;
		
	}
	
	public String getRoom(){
		
		return _room;
		
	}
	public ArrayList<Pager> getArray(){

	    return _pagers;
    }
	
	 public String getUserId(){
	        return _userId;
	    }
	 
	 public Activity getActivity(){
	        return _activity;
	    }
	 
	 public int getImageCount(){
	        return _imageCount;
	    }
	 
	 /**
	  * Counts the stored photo paths, so it tracks addjobPhotoPath and removejobPhotoPath, unlike
	  * getImageCount.
	  */
	 public int getJobImageCount(){
	        return _jobPhotoPath.size();
	    }
	 public String getLanguage(){
	 	return this._currentLanguage;
	 }
	 public Context getContext(){
		return this._context;
	 }
	 
	 public int getDeleteHistoryDay(){
		return this._day;
	 }
    
	/**
	 * The class-level lock makes concurrent first calls agree on one instance; every later call
	 * still takes the lock before returning the cached object.
	 */
	public static synchronized Globals getInstance(){
		
		if(instance==null){
			
			instance=new Globals();
			
		}
		
		return instance;
		
	}

}
