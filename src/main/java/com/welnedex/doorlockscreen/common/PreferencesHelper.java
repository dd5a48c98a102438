/*
 * Keeps one shared copy of the lock-screen settings. The constructor loads every stored value into
 * fields through reloadPref. Getters then answer from those fields, and each setter updates its
 * field and commits the new value to the default SharedPreferences before returning. The pattern
 * is the exception: it is read from and written to storage on every call. Changing the background
 * also passes the new id or path to ImageHelper.loadCache.
 */
package com.welnedex.doorlockscreen.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

public class PreferencesHelper implements PrefConstants {
	private Context context;
	private SharedPreferences mPref;
	private static PreferencesHelper _instance;
	/**
	 * Instance field initializers run before this body, so the defaults declared below are already
	 * set when reloadPref uses them as fallbacks for missing keys.
	 */
	private PreferencesHelper(Context context){
		mPref = PreferenceManager.getDefaultSharedPreferences(context);	
		this.context = context;
		reloadPref();
	}
	/**
	 * The first call builds the instance from the application context, so no Activity is held.
	 * Later calls return that same instance and ignore their argument.
	 */
	public static PreferencesHelper getInstance(Context context){
		if(_instance==null){
			_instance = new PreferencesHelper(context.getApplicationContext()); 
		}
		return _instance;
	}
	private boolean isLockEnabled = true;
	private boolean isSound = true;
	private boolean isVibrate = true;
	// features
	private boolean isEmergencyEnabled = true;
	private boolean isRandomLock = false;
	private boolean is24 = true;
	private boolean isNoBack = true;
	private int bgId = 0;
	private int doorId = 0;
	private int timeTextColor = Color.WHITE;
	private int dateTextColor = Color.WHITE;
	private int passcodeThemeColor=Color.WHITE;
	private String bg_path = null;
	private boolean isShowTime = true;
	private boolean isShowNetwork = true;
	private int networkColor= Color.WHITE;
	private boolean isShowBattery=true;
	private int batteryColor=Color.WHITE;
	private String pinPassword = "";
	/**
	 * -1 means no secure lock; a value of 0 or more names a secure lock style, as checked by
	 * isSecuredLockEnabled.
	 */
	int lockStyle=-1;
	private int lockTextColor=Color.WHITE;
	/**
	 * Each read passes the field's current value as its default, so a missing key keeps what is
	 * already in memory. That is the declared default on the first load and the last known value
	 * on later reloads.
	 */
	public void reloadPref(){
		isLockEnabled=mPref.getBoolean(_P_KEY_LOCK,isLockEnabled);
		boolean askPasscode=mPref.getBoolean(_P_KEY_PINLOCKNAME,false);
		lockStyle = mPref.getInt(_P_KEY_SECURESTYLE,-1);
		// A true flag switches to style 0, and setLockStyle stores that style and clears the flag.
		// The switch therefore happens only on the first reload that sees the flag.
		if(askPasscode){
			lockStyle=0;
			setLockStyle(lockStyle);
		}
		isEmergencyEnabled = mPref.getBoolean(_P_KEY_EMERGENCY,isEmergencyEnabled);
		isRandomLock = mPref.getBoolean(_P_KEY_RANDOM_LOCK, isRandomLock);
		is24 = mPref.getBoolean(_P_KEY_FORMAT_24, is24);
		bgId = mPref.getInt(_P_KEY_BG, bgId);
		passcodeThemeColor = mPref.getInt(_P_KEY_COLOR_THEMEPASSCODE, passcodeThemeColor);
		timeTextColor = mPref.getInt(_P_KEY_COLOR_TIME, timeTextColor);
		dateTextColor = mPref.getInt(_P_KEY_COLOR_DATE, dateTextColor);
		lockTextColor = mPref.getInt(_P_KEY_COLOR_LOCKBTN_TEXT, lockTextColor);
		bg_path = mPref.getString(_P_KEY_BG_PATH,bg_path);
		pinPassword= mPref.getString(_P_KEY_PASSCODE,pinPassword);
		isSound = mPref.getBoolean(_P_KEY_SOUND,isSound);
		isVibrate = mPref.getBoolean(_P_KEY_VIBRATE, isVibrate);
		isEmergencyEnabled = mPref.getBoolean(_P_KEY_EMERGENCY,isEmergencyEnabled);
		isShowTime= mPref.getBoolean(_P_KEY_SHOW_TIME, isShowTime);
		isShowNetwork = mPref.getBoolean(_P_KEY_SHOW_NETWORK, isShowNetwork);
		isRandomLock = mPref.getBoolean(_P_KEY_RANDOM_LOCK, isRandomLock);
		is24 = mPref.getBoolean(_P_KEY_FORMAT_24, is24);
		bgId = mPref.getInt(_P_KEY_BG, bgId);
		doorId = mPref.getInt(_P_KEY_PENDANT, doorId);
		isNoBack = mPref.getBoolean(_P_KEY_NO_BACK, isNoBack);
		isShowBattery = mPref.getBoolean(_P_KEY_IS_SHOWBATTERY, isShowBattery);
		batteryColor = mPref.getInt(_P_KEY_BATTERY_COLOR, batteryColor);
		networkColor = mPref.getInt(_P_KEY_NETWORK_COLOR, networkColor);
		bg_path = mPref.getString(_P_KEY_BG_PATH,bg_path);
	}
	

	// -------------------------------------------------------//
    //                     general                            //
    // ------------------------------------------------------ //
	public boolean isLockEnabled(){
		return isLockEnabled;
	}
	public boolean isSound(){
		return isSound;
	}
	public boolean isVibrate(){
		return isVibrate;
	}
	@SuppressLint("ApplySharedPref")
	public void setVibrate(boolean is) {
		isVibrate=is;
		// commit writes synchronously, and its boolean result is ignored. Every setter below
		// follows the same pattern, and the SuppressLint annotations silence the lint hint that
		// suggests apply.
		mPref.edit().putBoolean(_P_KEY_VIBRATE,this.isVibrate).commit();
	}
	@SuppressLint("ApplySharedPref")
	public void setSound(boolean is){
		isSound=is;
		mPref.edit().putBoolean(_P_KEY_SOUND,this.isSound).commit();
	}
	@SuppressLint("ApplySharedPref")
	public void setLockEnabled(boolean lockEnabled) {
		this.isLockEnabled = lockEnabled;
		mPref.edit().putBoolean(_P_KEY_LOCK,this.isLockEnabled).commit();
	}
	
	/**
	 * Always returns false; nothing is read from storage.
	 */
	public boolean isPatternHidden(){
		return false;
	}
	
	public boolean isSecuredLockEnabled(){
		return lockStyle >=0;
	}
	public int getLockStyle(){
		return lockStyle;
	}
	@SuppressLint("ApplySharedPref")
	public void setLockStyle(int style){
		lockStyle=style;
		// Also clears the flag that reloadPref checks, so a later reload does not reset the style
		// to 0.
		mPref.edit().putInt(_P_KEY_SECURESTYLE, lockStyle)
			.putBoolean(_P_KEY_PINLOCKNAME, false).commit();
	}
	
	// -------------------------------------------------------//
	//                    features                            //
	// ------------------------------------------------------ //
	public boolean isEmergencyEnabled(){
		return this.isEmergencyEnabled;
	}
	
	@SuppressLint("ApplySharedPref")
	public void setEmergencyEnabled(boolean emergencyEnabled){
		this.isEmergencyEnabled = emergencyEnabled;
		mPref.edit().putBoolean(_P_KEY_EMERGENCY,this.isEmergencyEnabled).commit();
	}
	public boolean isIs24(){
		return is24;
	}
	@SuppressLint("ApplySharedPref")
	public void setIs24(boolean is24){
		this.is24 = is24;
		mPref.edit().putBoolean(_P_KEY_FORMAT_24,this.is24).commit();
	}
	public int getBgId(){
		// The no-background flag overrides the stored id: while it is on, this returns -1 whatever
		// bgId holds.
		if(isNoBackground()) return -1;
		return this.bgId;
	}
	@SuppressLint("ApplySharedPref")
	public void setPasscodeThemeColor(int passcodeThemeColor){
		this.passcodeThemeColor=passcodeThemeColor;
		mPref.edit().putInt(_P_KEY_COLOR_THEMEPASSCODE, passcodeThemeColor).commit();
	}
	public int getPasscodeThemeColor(){
		return passcodeThemeColor;
	}
	@SuppressLint("ApplySharedPref")
	public void setBgId(int bgId){
		this.bgId = bgId;
		// Choosing a built-in background clears any custom image path both in memory and in
		// storage, so getBgIdPath then returns null.
		bg_path = null;
		mPref.edit().putInt(_P_KEY_BG,this.bgId).putString(_P_KEY_BG_PATH, null).commit();
		ImageHelper.loadCache(context, bgId);
	}
	public String getBgIdPath(){
		return this.bg_path;
	}
	@SuppressLint("ApplySharedPref")
	public void setBgPath(String path){
		// Unlike setBgId, this leaves the stored id unchanged, so an id and a path can both be
		// stored at the same time.
		this.bg_path = path;
		mPref.edit().putString(_P_KEY_BG_PATH, path).commit();
		ImageHelper.loadCache(context, path);
	}
	public int getTimeTextColor(){
		return timeTextColor;
	}
	public int getDateTextColor(){
		return dateTextColor;
	}
	@SuppressLint("ApplySharedPref")
	public void setDateTextColor(int dateTextColor){
		this.dateTextColor=dateTextColor;
		mPref.edit().putInt(_P_KEY_COLOR_DATE, dateTextColor).commit();
	}
	@SuppressLint("ApplySharedPref")
	public void setTimeTextColor(int timeTextColor){
		this.timeTextColor=timeTextColor;
		mPref.edit().putInt(_P_KEY_COLOR_TIME, timeTextColor).commit();
	}
	public boolean isRandomLock(){
		return isRandomLock;
	}
	@SuppressLint("ApplySharedPref")
	public void setRandomLock(boolean isRandomLock){
		this.isRandomLock = isRandomLock;
		mPref.edit().putBoolean(_P_KEY_RANDOM_LOCK, this.isRandomLock).commit();
	}
	public String getPinPassword() {
		return pinPassword;
	}
	@SuppressLint("ApplySharedPref")
	public void setPinPassword(String pinPassword) {
		this.pinPassword = pinPassword;
		mPref.edit().putString(_P_KEY_PASSCODE, pinPassword).commit();
	}
	public char[] getPattern() {
		// Not cached: each call reads storage and returns a new array, or null when no pattern has
		// been saved.
		String pattern = mPref.getString(_P_KEY_PATTERN, null);	
		return pattern==null? null : pattern.toCharArray();
	}
	@SuppressLint("ApplySharedPref")
	public void setPattern(char[] pattern){
		// A null pattern is stored as a null string, which the editor treats as removing the key,
		// so getPattern then returns null.
		mPref.edit().putString(_P_KEY_PATTERN, pattern==null? null : new String(pattern)).commit();
	}
	public boolean isShowNetwork() {
		return isShowNetwork;
	}
	@SuppressLint("ApplySharedPref")
	public void setShowNetwork(boolean isShowNetwork) {
		this.isShowNetwork = isShowNetwork;
		mPref.edit().putBoolean(_P_KEY_SHOW_NETWORK, this.isShowNetwork).commit();
	}
	public boolean isNoBackground(){
		return isNoBack;
	}
	@SuppressLint("ApplySharedPref")
	public void setNoBackground(boolean isNoBack){
		this.isNoBack = isNoBack;
		mPref.edit().putBoolean(_P_KEY_NO_BACK,this.isNoBack).commit();
	}
	public int getDoorId(){
		return doorId;
	}
	@SuppressLint("ApplySharedPref")
	public void setDoor(int doorId){
		this.doorId = doorId;
		mPref.edit().putInt(_P_KEY_PENDANT, this.doorId).commit();
	}
	public boolean isShowBattery() {
		return isShowBattery;
	}
	@SuppressLint("ApplySharedPref")
	public void setShowBattery(boolean isShowBattery) {
		this.isShowBattery = isShowBattery;
		mPref.edit().putBoolean(_P_KEY_IS_SHOWBATTERY, this.isShowBattery).commit();
	}
	public int getNetworkColor() {
		
		return networkColor;
	}
	public boolean isShowTime() {
		return isShowTime;
	}
	@SuppressLint("ApplySharedPref")
	public void setShowTime(boolean isShowTime){
		this.isShowTime = isShowTime;
		mPref.edit().putBoolean(_P_KEY_SHOW_TIME, this.isShowTime).commit();
	}
	@SuppressLint("ApplySharedPref")
	public void setNetworkColor(int networkColor){
		this.networkColor=networkColor;
		mPref.edit().putInt(_P_KEY_NETWORK_COLOR, this.networkColor).commit();
	}
	
	public int getBatteryColor() {
		return batteryColor;
	}
	@SuppressLint("ApplySharedPref")
	public void setBatteryColor(int batteryColor){
		this.batteryColor=batteryColor;
		mPref.edit().putInt(_P_KEY_BATTERY_COLOR, this.batteryColor).commit();
	}
	

}
