/*
 * Resolves a domain to an IP address string. A successful result is saved under "serverip" in
 * SetMgr, and the saved value is used when resolution fails.
 */
package cn.evvomex.utils;

import cn.evvomex.utils.impl.SetMgr;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class GetInetAddress {
	public static String GetInetAddress(String domain)
    {
        String IPAddress = "";
        try {
			InetAddress IP=InetAddress.getByName(domain); //if the URL is wrong, here would have exception
			IPAddress = IP.getHostAddress();
			// 保存收到的服务器IP地址
			if ( IPAddress.length() > 0 ) {
				SetMgr.PutString( "serverip", IPAddress );
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
			//如果获取IP失败，则直接取本地保存的IP
			IPAddress = SetMgr.GetString( "serverip", "" );
		}
        // On either path a non-empty saved value is what gets returned, so the result is empty
        // only when nothing has ever been saved.
        String ip = SetMgr.GetString( "serverip", "" );
        if ( ip.length() > 0 ) {
        	IPAddress = ip;
        }
        return IPAddress;
    }
}
