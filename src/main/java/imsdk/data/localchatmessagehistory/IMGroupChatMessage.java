package imsdk.data.localchatmessagehistory;

/**
 * 群组聊天消息，仅用于定义，暂无实现。
 * */
public final class IMGroupChatMessage {

}
