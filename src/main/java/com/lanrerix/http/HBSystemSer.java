/*
 * Keeps cached copies of account, profile and domain settings and mirrors them into same-named
 * public static fields of HBSysInitData by reflection. The first call to any getter except
 * proxyDomain() loads every value from HBSysInitData through system(), and no getter reads again
 * after that. Each setter writes HBSysInitData first through save and updates the cache only when
 * that write succeeds, so the two stay equal for values set here. Keys are upper-cased to find the
 * field, so each key must match a field name in capitals.
 */
package com.lanrerix.http;

public class HBSystemSer {
	/**
	 * Set only by system(); once it is true, later direct changes to HBSysInitData fields are not
	 * seen by the getters.
	 */
	private static boolean initFlag = false ;
    private static String version = "" ;	//程序版本号
    private static String f = "" ;
    private static String userPhone = "" ;	//手机号码
    private static String account = "" ;	//账号
    private static String passWord = "" ;	//密码
    private static String userLevel = "" ;	//用户等级
    private static String userSetInfo = "" ;	//用户配置信息
    private static String usersex = "" ;	//用户性别
    private static String nickname = "" ;	//用户昵称
    private static String userhead = "" ;	//用户头像
    private static String proxy = "" ;	//代理
    
    private static String voipAddress = "" ;	//voip地址（服务器地址，用户号码，密码）
    private static String voipFlag = "" ;	//voip地址标准（cisco,avaya,asterisk）
    private static String vMastDomain = "" ;	//语音主域名
    private static String vSlaveDomain = "" ;	//语音备用域名
    
    private static String dMastDomain = "" ;	//数据主域名
    private static String dSlaveDomain = "" ;	//数据备用域名
    
    private static String cMastDomain = "" ;	//彩铃主域名
    private static String cSlaveDomain = "" ;	//彩铃备用域名
    
    /**
     * Unlike the other fields this one starts non-empty, and system() keeps it until
     * HBSysInitData.PROXYDOMAIN holds a value.
     */
    private static String proxyDomain = "http://10.0.0.172:80/" ;	//手机专门用来获取代理信息的域名
    private static String domainPage = "" ;		//从服务器获取域名地址
    /**
     * Every getter follows this form: load everything once, then return the cached field.
     */
    public static String version(){
    	if( !initFlag ){
    		system();
    	}
    	return version;
    }
    
    /**
     * Setters share this form; passing null stores null in both places, so the getter then returns
     * null whether or not system() has run.
     */
    public static void version( String ver ){
    	if( save("version", ver) ){
    		version = ver;
    	}
    }
    
    public static String f(){
    	if( !initFlag ){
    		system();
    	}
    	return f;
    }
    
    public static void f( String key ){
    	if( save("f", key) ){
    		f = key;
    	}
    }
    
    public static String userPhone(){
    	if( !initFlag ){
    		system();
    	}
    	return userPhone;
    }
    
    public static void userPhone( String phone ){
    	if( save("userPhone", phone) ){
    		userPhone = phone;
    	}
    }
    
    public static String account(){
    	if( !initFlag ){
    		system();
    	}
    	return account;
    }
    
    public static void account( String act ){
    	if( save("account", act) ){
    		account = act;
    	}
    }
    
    public static String password(){
    	if( !initFlag ){
    		system();
    	}
    	return passWord;
    }
    
    public static void password( String pwd ){
    	if( save("password", pwd) ){
    		passWord = pwd;
    	}
    }
    
    public static String userLevel(){
    	if( !initFlag ){
    		system();
    	}
    	return userLevel;
    }
    
    public static void userLevel( String lv ){
    	// The key userlevel upper-cases to USERLEVEL, which matches the HBSysInitData field
    	// despite the different casing here.
    	if( save("userlevel", lv) ){
    		userLevel = lv;
    	}
    }
    
    public static String userInfo(){
    	if( !initFlag ){
    		system();
    	}
    	return userSetInfo;
    }
    
    public static void userInfo( String uinfo ){
    	if( save("usersetinfo", uinfo) ){
    		userSetInfo = uinfo;
    	}
    }
    
    public static String userSex(){
    	if( !initFlag ){
    		system();
    	}
    	return usersex;
    }
    
    public static void userSex( String sex){
    	if( save("usersex", sex ) ){
    		usersex = sex;
    	}
    }
    
    public static String nickName(){
    	if( !initFlag ){
    		system();
    	}
    	return nickname;
    }
    
    public static void nickName( String nickName ){
    	if( save("nickname", nickName )){
    		nickname = nickName;
    	}
    }
    
    public static String userHead(){
    	if( !initFlag ){
    		system();
    	}
    	return userhead;
    }
    
    public static void userHead(String head){
    	if( save("userhead",head) ){
    		userhead = head;
    	}
    }
    
    public static String proxy(){
    	if( !initFlag ){
    		system();
    	}
    	return proxy;
    }
    
    /**
     * The parameter shadows the static field, so the class-qualified name is needed to update the
     * cache.
     */
    public static void proxy( String proxy ){
    	if( save("proxy",proxy) ){
    		HBSystemSer.proxy = proxy;
    	}
    }
    
    public static String voipAddr(){
    	if( !initFlag ){
    		system();
    	}
    	return voipAddress;
    }
    
    public static void voipAddr( String voipAddr ){
    	if( save("voipAddress",voipAddr) ){
    		voipAddress = voipAddr;
    	}
    }
    
    public static String voipFlag(){
    	if( !initFlag ){
    		system();
    	}
    	return voipFlag;
    }
    
    public static void voipFlag( String voipFlag ){
    	if( save("voipFlag",voipFlag) ){
    		HBSystemSer.voipFlag = voipFlag;
    	}
    }
    
    public static String vMastDomain(){
    	if( !initFlag ){
    		system();
    	}
    	return vMastDomain;
    }
    
    public static void vMastDomain(String domain){
    	if( save("vMastDomain",domain) ){
    		vMastDomain = domain;
    	}
    }
    
    public static String vSlaveDomain(){
    	if( !initFlag ){
    		system();
    	}
    	return vSlaveDomain;
    }
    
    public static void vSlaveDomain(String domain){
    	if( save("vSlaveDomain",domain) ){
    		vSlaveDomain = domain;
    	}
    }
    
    public static String dMastDomain(){
    	if( !initFlag ){
    		system();
    	}
    	return dMastDomain;
    }
    
    public static void dMastDomain(String domain){
    	if( save("dMastDomain",domain) ){
    		dMastDomain = domain;
    	}
    }
    
    public static String dSlaveDomain(){
    	if( !initFlag ){
    		system();
    	}
    	return dSlaveDomain;
    }
    
    public static void dSlaveDomain(String domain){
    	if( save("dSlaveDomain",domain) ){
    		dSlaveDomain = domain;
    	}
    }
    
    public static String cMastDomain(){
    	if( !initFlag ){
    		system();
    	}
    	return cMastDomain;
    }
    
    public static void cMastDomain(String domain){
    	if( save("cMastDomain",domain) ){
    		cMastDomain = domain;
    	}
    }
    
    public static String cSlaveDomain(){
    	if( !initFlag ){
    		system();
    	}
    	return cSlaveDomain;
    }
    
    public static void cSlaveDomain(String domain){
    	if( save("cSlaveDomain",domain) ){
    		cSlaveDomain = domain;
    	}
    }
    
    /**
     * Does not call system(), so until some other getter has run it returns the built-in default
     * or the last value set through the setter.
     */
    public static String proxyDomain(){
    	return proxyDomain;
    }
    
    /**
     * Goes through save like the others, so HBSysInitData.PROXYDOMAIN also changes and a later
     * system() reads it back.
     */
    public static void proxyDomain(String domain){
    	if( save("proxyDomain",domain) ){
    		proxyDomain = domain;
    	}
    }
    
    public static String domainPage(){
    	if( !initFlag ){
    		system();
    	}
    	return domainPage;
    }
    
    public static void domainPage(String domain){
    	if( save("domainPage",domain) ){
    		domainPage = domain;
    	}
    }
    
    
    /**
     * Reads every value back from HBSysInitData; a field still null there keeps its default.
     */
    private static void system(){
    	// Worked case: with HBSysInitData.VERSION null, read returns the current "" and version
    	// stays ""; once that field holds a value, the value replaces the cache.
    	version = read("version", version);
    	f = read("f", f);
    	userPhone = read("userPhone", userPhone);
    	account = read("account", account);
    	passWord = read("password", passWord);
    	userLevel = read("userlevel", userLevel);
    	userSetInfo = read("usersetinfo", userSetInfo);
    	usersex = read("usersex", usersex);
    	nickname = read("nickname", nickname);
    	userhead = read("userhead", userhead);
    	proxy = read("proxy", proxy);
    	voipAddress = read("voipAddress", voipAddress);
    	voipFlag = read("voipFlag", voipFlag);
    	vMastDomain = read("vMastDomain", vMastDomain);
    	vSlaveDomain = read("vSlaveDomain", vSlaveDomain);
    	dMastDomain = read("dMastDomain", dMastDomain);
    	dSlaveDomain = read("dSlaveDomain", dSlaveDomain);
    	cMastDomain = read("cMastDomain", cMastDomain);
    	cSlaveDomain = read("cSlaveDomain", cSlaveDomain);
    	proxyDomain = read("proxyDomain", proxyDomain);
    	domainPage = read("domainPage", domainPage);
    	// Set after all reads, so getters trigger this load at most once; a failed read never
    	// stops it, because read returns the fallback.
    	initFlag = true;
    }
    
    /**
     * Looks up the public static field named by the upper-cased key and casts it to String; a
     * missing field, an access failure or a non-String value all return defaultValue.
     */
    private static String read( String fieldName , String defaultValue ){
    	try {
    		String value = (String) HBSysInitData.class.getField(fieldName.toUpperCase()).get(null);
    		return value == null ? defaultValue : value;
    	} catch (Exception e) {
    		return defaultValue;
    	}
    }
    
    /**
     * Stores the value in the HBSysInitData field whose name is fieldName upper-cased.
     */
    private static boolean save( String fieldName , String fieldValue ){
    	try {
    		// The null target works because the field is static; a key with no matching field
    		// makes getField throw, so false is returned and the setter leaves its cached value as
    		// it was.
    		HBSysInitData.class.getField(fieldName.toUpperCase()).set(null, fieldValue);
    		return true;
    	} catch (Exception e) {
    		return false;
    	}
    }
    
}
