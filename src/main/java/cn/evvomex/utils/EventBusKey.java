/*
 * String keys that name app events: file upload, group file deletion, message sent, payment, and
 * server message arrival. The fields are non-final statics, so any code can reassign them.
 */
package cn.evvomex.utils;

public class EventBusKey {
    public static String FILEUPLOADSUCCESS = "fileuploadSuccess";
    public static String GROUPFILEDELETESUCCESS = "groupfiledeleteSuccess";
    public static String SENDMSGSUCCESS = "sendMsgSuccess";
    public static String PAYMENTSUCCESS = "paymentSuccess";
    public static String HAVESERVERMSG = "haveServerMsg";
}
