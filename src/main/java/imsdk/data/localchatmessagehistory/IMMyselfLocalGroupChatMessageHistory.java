package imsdk.data.localchatmessagehistory;

/**
 * 某一群组下聊天消息记录列表，仅用于定义，暂无实现。
 * */
public final class IMMyselfLocalGroupChatMessageHistory {

}
