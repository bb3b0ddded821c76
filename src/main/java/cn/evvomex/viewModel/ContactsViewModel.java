/*
 * Wrappers over UtilModel for contact requests. The four list fetches share FetchPacketList, which
 * turns the raw list into packets and reports an empty list as success with no items; the delete
 * and voice requests pass straight through to FetchMap and receive string-valued maps.
 */
package cn.evvomex.viewModel;

import java.util.ArrayList;

import cn.evvomex.common.base.BaseActivity;
import cn.evvomex.listener.ResultArrayCallBack;
import cn.evvomex.listener.ResultArrayCallBackNew;
import cn.evvomex.listener.ResultStringCallBack;
import cn.evvomex.utils.Cmd;
import cn.evvomex.utils.cmdpacket.CmdPacketToModel;
import retrofit2.Call;

/**
 * 联系人请求: 聊天记录转成数据包, 其他结果转成字符串键值对
 */
public class ContactsViewModel {

    /** 聊天记录: 数据包列表, 没有记录时为空列表 */
    public static void FetchUserLeaveWordList(BaseActivity activity, Call<Object> call, ResultArrayCallBack callBack) {
        FetchPacketList(activity, call, callBack);
    }

    /** 群聊天记录: 同上 */
    public static void FetchGroupLeaveWordList(BaseActivity activity, Call<Object> call, ResultArrayCallBack callBack) {
        FetchPacketList(activity, call, callBack);
    }

    /** 搜到的群或群排行: 数据包列表, 没有时为空列表 */
    public static void SearchGroup(BaseActivity activity, Call<Object> call, ResultArrayCallBack callBack) {
        FetchPacketList(activity, call, callBack);
    }

    /** 群成员: 数据包列表 */
    public static void FetchGroupMember(BaseActivity activity, Call<Object> call, ResultArrayCallBack callBack) {
        FetchPacketList(activity, call, callBack);
    }

    private static void FetchPacketList(BaseActivity activity, Call<Object> call, final ResultArrayCallBack callBack) {
        UtilModel.FetchList(activity, call, new ResultArrayCallBackNew() {
            @Override
            public void onSuccess(ArrayList list) {
                // The converter receives the copy UtilModel made of the response list.
                callBack.onSuccess(CmdPacketToModel.onFetchCmdPacket(list));
            }

            @Override
            public void onFailure(String string) {
                // UtilModel reports an empty body as a failure carrying HttpResultEmpty as text;
                // this comparison turns that case back into an empty success, while other failure
                // strings are forwarded unchanged.
                if (String.valueOf(Cmd.HttpResultEmpty).equals(string)) {
                    callBack.onSuccess(new ArrayList<>());
                } else {
                    callBack.onFailure(string);
                }
            }
        });
    }

    public static void DeleteUserWordByWordId(BaseActivity activity, Call<Object> call, ResultStringCallBack callBack) {
        UtilModel.FetchMap(activity, call, callBack);
    }

    public static void FetchChatVoice(BaseActivity activity, Call<Object> call, ResultStringCallBack callBack) {
        UtilModel.FetchMap(activity, call, callBack);
    }
}
