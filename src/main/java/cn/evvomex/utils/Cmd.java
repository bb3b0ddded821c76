/*
 * Holds app-wide constants in one static class: string keys, bulletin type codes, server base
 * URLs, client platform names, login result codes, and user role, status, gender and meeting
 * codes. It also has a console print helper and a builder for the invite SMS text.
 */
package cn.evvomex.utils;

public class Cmd {
	/**
	 * Prints the object's toString to standard output, or "null" for a null argument.
	 */
	public static void print(Object object)
	{
		System.out.println(object);
	}
	public static final String LOGIN = "login";
	public static final String LOGOUT = "logout";
	public static final String NETWORKERROR = "网络请求异常，请稍后重试！";
	public static final int HttpResultEmpty = 204;							//请求成功但没有数据
	public static final short BULLETIN_NONE = 0;
	public static final short BULLETIN_ADD_FRIEND = 1;			//好友添加请求
	public static final short BULLETIN_ACCEPT_FRIEND = 2;		//好友添加接受
	public static final short BULLETIN_REJECT_FRIEND = 3;		//好友添加拒绝
	public static final short BULLETIN_APPLY_JOIN_GROUP = 4;	//群加入申请
	public static final short BULLETIN_INVITE_GROUP = 5;		//群加入邀请
	public static final short BULLETIN_SERVICE_APPLY = 6;		//服务应标
	public static final short BULLETIN_MEETING_THROUGH = 7;		//通过审核
	public static final short BULLETIN_MEETING_REMIND = 8;		//会议提醒
	public static final short BULLETIN_SERVICE_ORDER = 9;		//专利订单
	/**
	 * The bulletin codes run 0–9 in sequence, then jump to 16 and 17.
	 */
	public static final short BULLETIN_SERVICE_MSG = 16;		//服务消息（该消息由服务中心发送给登录者。如邀请应标）
	public static final short BULLETIN_ORG_MSG = 17;		    //机构消息（该消息由机构下级发给本服务登录者。如下级机构申请）
	/**
	 * The S-prefixed codes use the 311–315 range and the N-prefixed codes use 321–327, apart from
	 * the sequential codes above.
	 */
	public static final short BULLETIN_S_COMMENT = 311;
	public static final short BULLETIN_S_SHTG = 312;
	public static final short BULLETIN_S_SHWTG = 313;
	public static final short BULLETIN_S_XQBJJ = 314;
	public static final short BULLETIN_S_XQBJS = 315;
	public static final short BULLETIN_N_SHTG = 321;
	public static final short BULLETIN_N_SHWTG = 322;
	public static final short BULLETIN_N_JYWC_N = 323;
	public static final short BULLETIN_N_FWBJJ = 324;
	public static final short BULLETIN_N_FWBJS = 325;
	public static final short BULLETIN_N_JYWC_S = 326;

	public static final short BULLETIN_N_XQBSQ = 327;
	
	/**
	 * 66 and 77 sit outside every other bulletin range, so a switch over bulletin types has to
	 * list them on their own.
	 */
	public static final short BULLETIN_ACCEPT_APPLY_GROUP = 66;		//群加入申请接受
	public static final short BULLETIN_REJECT_APPLY_GROUP = 77;		//群加入申请拒绝
	/**
	 * Only the string values are compared or stored, so renaming a field is safe but changing a
	 * value breaks the match with anything already keyed by it.
	 */
	public static final String LOGINSESSION = "SessionId";
	public static final String CHECKSTATUS = "auditstatus";
	public static final String UPDATECONTACT = "UpdateContact";
	public static final String UPDATECONTACTCOUNT = "UpdateContactCount";
	public static final String UPDATEDEPART = "UpdateDepart";
	public static final String UPDATEFRIEND = "UpdateFriend";
	public static final String UPDATEGROUP = "UpdateGroup";
	public static final String UPDATEGROUPINFO = "UpdateGroupInfo";
	public static final String UPDATEGROUPLIST = "UpdateGroupList";
	public static final String UPDATETODO = "UpdateToDo";
	public static final String NODATA = "nodata";
	public static final String STEP = "step";
	public static final String TOKEN = "token";
	public static final String USERNAME = "user_name";
	public static final String USERPASSWORD = "user_password";
	public static final String PAYPASSWORD = "pay_password";
	public static final String CATEGORY = "category";
	public static final String AUTHSTATUS = "authstatus";

	
	public static final String OPINION = "opinion";

	/**
	 * Non-final, so it can be reassigned at runtime. DownFileUtil passes it to Retrofit as the
	 * base URL, which Retrofit requires to end with a slash.
	 */
	public static String HttpUrl = "http://app-server.example:8060/AHPTRESTful/app/";
	public static String HttpBaseUrl = "http://app-server.example:8060/";
	public static String HttpVesionUrl = "http://update-server.example/client/android/ver.json";
	public static String HttpWebUrl="http://web-server.example/";
	public static String HttpPostFileUrl="http://file-server.example/";              //文件上传
	public static String HttpMeetingUrl="http://meeting-server.example/";
	public static String MeetingCode = "10669";
	/**
	 * Concatenated once, when the class initialises. Reassigning HttpMeetingUrl later does not
	 * change this value or HttpMeetingVote.
	 */
	public static String HttpMeetingActivity = Cmd.HttpMeetingUrl+"Meeting/Activity/Applist/";
	public static String HttpMeetingVote = Cmd.HttpMeetingUrl+"Question/MobileQuestionList.aspx";
	
	public static final String IMS_CLIENT_WP = "wp";
	public static final String IMS_CLIENT_IOS = "iphone";
	public static final String IMS_CLIENT_ANDROID = "android";
	public static final String IMS_CLIENT_WEB = "web";
	public static final String IMS_CLIENT_PC = "";


	public static long OnlineUserId = 102;
	public static final short LOGIN_SYSTEM_SUCCESS = 0;							//登录成功
	public static final short LOGIN_SYSTEM_USER_NOT_EXIST = 3;					//用户不存在
	public static final short LOGIN_SYSTEM_PASSWORD_ERROR = 4;					//密码错误
	
	/**
	 * Role codes run 0–5, and status codes below run 0–4.
	 */
	public static final short IMS_USER_ROLE_GENERAL = 0;						//一般用户
	public static final short IMS_USER_ROLE_ADMINISTRATOR = 1;					//管理员用户
	public static final short IMS_USER_ROLE_ENTERPRISE = 2;						//企业用户
	public static final short IMS_USER_ROLE_SERVICE = 3;						//服务中心用户
	public static final short IMS_USER_ROLE_EXPERT = 4;							//企业专家用户
	public static final short IMS_USER_ROLE_TEMP = 5;							//临时用户
	
	public static final short IMS_USER_STATUS_OFFLINE = 0;						//离线
	public static final short IMS_USER_STATUS_ONLINE = 1;						//在线
	public static final short IMS_USER_STATUS_BUSY = 2;							//忙
	public static final short IMS_USER_STATUS_LEAVE = 3;						//离开
	public static final short IMS_USER_STATUS_HIDE = 4;							//隐身所有人都不会知道
	
	public static final short IMS_USER_GENDER_MAN = 0;							//男
	public static final short IMS_USER_GENDER_WOMAN = 1;						//女
	public static final short MEETING_UNSIGNIN = 0;								//未签到
	public static final short MEETING_SIGNIN = 1;								//已签到
	public static final short MEETING_STATUS_VERIFY = 0;						//审核中
	public static final short MEETING_STATUS_PASS = 1;							//已通过
	public static final short MEETING_STATUS_REJECT = 2;						//已拒绝

	/**
	 * The nickname is inserted between fixed text by plain concatenation, so a null nickname
	 * appears as the word "null" in the message.
	 */
	public static String GetInviteSMS(String szNickName)
	{
		return "您好,您的好友"+szNickName+"邀请您加入安徽省创业服务云平台,点此快速注册(www.portal-site.example),与ta面对面,并享一站式创新创业服务,手机APP下载地址:http://download-server.example/site_app/edm.aspx?id=69";
	}
}
