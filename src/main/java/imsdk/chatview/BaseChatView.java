/*
 * Provides a chat screen as a FrameLayout. It inflates a layout with a title bar, a message
 * ListView and an input bar whose footer shows either an emoticon pager or a "plus" menu, and
 * leaves sending text and bitmaps, recording and GIF refresh to subclasses through abstract
 * methods. One field, mInputState, records the active input mode (nothing, keyboard text,
 * emoticons, audio or plus menu). The click handlers, touch listeners, onMeasure, onKeyDown and
 * onDetachedFromWindow read it to decide what to hide, then store the new mode. Picked or captured
 * photos return through onActivityResult, are resolved to a file path, downsampled and passed to
 * onSendBitmap, while emoticons chosen in the pager arrive as handler messages and are inserted
 * into the text box as ImageSpans.
 */
package imsdk.chatview;

import am.imsdk.t.DTLog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import imsdk.animation.EmoticonTextLoader;
import imsdk.animation.EmotionManager;
import imsdk.chat.BaseChatAdapter;
import imsdk.ui.chatview.voice.VoiceRecordListener;
import imsdk.image.DensityUtils;
import imsdk.image.EmoticonLoader;
import imsdk.image.ImageFileManager;
import imsdk.image.MediaPathUtils;
import imsdk.image.ResourceIdHelper;
import imsdk.data.recentcontacts.IMMyselfRecentContacts;
import imsdk.views.CustomImageButton;
import imsdk.views.IMChatView;
import imsdk.views.IMResizeLayout;
import imsdk.views.model.PlusMenu;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base chat view whose host must be an Activity, held only through a weak reference so this view
 * keeps no strong reference to it. Subclasses supply onSendText, onSendBitmap, onStartRecording
 * and onUpdateScreenGif, and this class also acts as the click listener for its own buttons and
 * receives voice-record errors.
 */
@SuppressLint({"HandlerLeak", "NewApi"})
public abstract class BaseChatView extends FrameLayout implements View.OnClickListener , VoiceRecordListener
{
	
	// Message code for emoticon messages; processHandlerMessage in this class does not act on it,
	// only on MSG_SEND_CLASSICAL_EMOTION.
	public static final int MSG_SEND_EMOTION = 4;
	
	// Message code whose obj is the face text to insert; processHandlerMessage passes that text to
	// showNormalMsg.
	public static final int MSG_SEND_CLASSICAL_EMOTION = 5;
	
	// Request codes given to the picker and camera and matched again in onActivityResult;
	// CHOOSE_PHOTO_KITKAT is used from API 19 on, where the returned Uri may be a document Uri
	// that needs extra resolution.
	protected static final int CHOOSE_PHOTO = 0;
	
	protected static final int TAKE_PHOTO = 1;
	
	protected static final int CHOOSE_PHOTO_KITKAT = 2;
	
	// Input modes stored in mInputState. PLUS is 10 rather than 4, but only equality tests are
	// made on these values, so the gap has no effect.
	protected final int INPUT_STATE_NOTHING = 0;
	
	protected final int INPUT_STATE_TEXT = 1;
	
	protected final int INPUT_STATE_FACE = 2;
	
	protected final int INPUT_STATE_AUDIO = 3;
	
	protected final int INPUT_STATE_PLUS = 10;
	
	// Current input mode, starting in text mode. Every panel toggle first undoes what the current
	// mode shows (keyboard, emoticon pager, plus menu, record button) and then stores the new
	// mode, so this value must stay in step with what is on screen.
	protected int mInputState = INPUT_STATE_TEXT;
	
	protected String mCustomUserID = "";
	
	protected boolean mTitleBarVisible = false;
	
	protected boolean mUserMainPhotoVisible = false;
	
	protected int mUserMainPhotoCornerRadius = 0;
	
	protected boolean mUserNameVisible = false;
	
	// Upper bound on GIF emoticons per message, taken from the XML attribute or
	// setMaxGifCountInMessage and passed to the EmoticonTextLoader as its threshold; a value of
	// zero or below from XML falls back to 9.
	protected int mMaxGifCountInMessage = DEFAULTDISPLAYMAXGIFNUMINMESSAGE;
	
	protected static final int DEFAULTDISPLAYMAXGIFNUMINMESSAGE = 9;
	
	protected InputMethodManager mInputMethodManager;
	
	protected BaseChatAdapter mAdapter;
	
	// Keyboard height in pixels, inferred from layout shrinks in the resize listener; it stays
	// zero until measured, and resetFooterViewHeight then stores 170dp instead.
	protected int mKeyboardHeight;
	
	// Height measure spec seen by the previous onMeasure, compared with the next one to detect the
	// view getting shorter.
	protected int mLastHeightMeasureSpec;
	
	// Uri handed to the camera in onTakePhotoBtnClick; the TAKE_PHOTO branch of onActivityResult
	// sends the file at this Uri, so the capture must be started from this same instance.
	protected Uri mImageUri;
	
	// <-- handle listView
	protected int mScrollState;
	
	// First and last visible list positions from the latest onScroll, used when scrolling stops to
	// refresh GIFs in that range; mScrollState above holds the last scroll state seen, so repeated
	// reports of the same state are skipped.
	protected int mFirstVisibleItem;
	
	protected int mLastVisibleItem;
	
	protected int mResultCode;
	
	protected Intent mData;
	
	protected IMResizeLayout mResizeLayout;
	
	// <-- titlebar
	protected RelativeLayout titleLayout;
	
	protected ImageView dividinglineView;
	
	protected CustomImageButton mBackBtn;
	
	protected TextView mTitleTextView;
	
	protected CustomImageButton mTitleRightBtn;
	
	// <-- list view
	protected ListView mListView;
	
	// <-- footer
	protected LinearLayout mFooterBar;
	
	protected ImageButton mFaceBtn;
	
	protected ImageButton mPlusBtn;
	
	protected EditText mContentEditText;
	
	protected CustomImageButton mSendOrAudioSwitchBtn;
	
	protected CustomImageButton mRecordBtn;
	
	// Resource ids set by the setSendBtn and setRecordBtn methods, where -1 means not set and the
	// built-in drawables are used instead. The voice and keyboard images are used only when
	// greater than 0, the text image, text background and send background when 0 or above.
	protected int mSendBtnVoiceImageResId = -1;
	
	protected int mSendBtnKeyboardImageResId = -1;
	
	// 输入框内有文字 , 显示的发送按钮图标
	protected int mSendBtnTextImageResId = -1;
	
	protected int mSendBtnTextBackgroundResId = -1;
	
	protected String mSendBtnText = null;
	
	// Label colour for the send state; 0 means unset, and onTextChanged then falls back to opaque
	// black.
	protected int mSendBtnTextColor = 0;
	
	protected int mSendBtnBackground = -1;
	
	protected int mRecordBtnBackground = -1;
	
	protected int mRecordBtnImageResId = -1;
	
	protected View mFooterView;
	
	protected ViewPager mFacesViewPager;
	
	protected View mFacesViewPagerIndexPanel;
	
	protected View mPlusContentView;
	
	protected ImageButton mChoosePhotoBtn;
	
	protected ImageButton mTakePhotoBtn;
	
	protected TextView mChoosePhotoTxt;
	
	protected TextView mTakePhotoTxt;
	
	// Extra plus-menu entries and their click listeners, added in pairs by addNewPlusMenu, so
	// index i of one list belongs with index i of the other.
	protected List mPlusMenuList;
	
	protected List mPlusMenuListeners;
	
	protected LinearLayout mNewPlusMenuLayout3;
	
	protected ImageButton mNewPlusMenuBtn3;
	
	protected TextView mNewPlusMenuTxt3;
	
	protected LinearLayout mNewPlusMenuLayout4;
	
	protected ImageButton mNewPlusMenuBtn4;
	
	protected TextView mNewPlusMenuTxt4;
	
//	<!-- 录音弹框 -->
	protected VoiceRecordDialog mVoiceRecordDialog;
	
	// Recording-dialog settings kept by setRecordCancleImage and setRecordingImage; code in this
	// class does not read them itself.
	protected int mRecordCancleImageResId = -1;
	
	protected String mRecordingImageName = null;
	
	protected int mRecordingImageNums = 0;
	
	
	
	protected WeakReference mActivityReference;
	
	protected EmotionManager mEmotionManager;
	
	protected EmoticonTextLoader mGifEmotionUtils;
	
	// Resource ids looked up by name in initIDs; initCtrls and onClick read them by position, so
	// the order in which they are added is fixed.
	protected ArrayList mIDs;
	
	protected View.OnClickListener mRightTitleBarlistener;
	
	protected View.OnClickListener mLeftTitleBarlistener;
	
	// Created lazily by getHandler, on the activity's main looper.
	protected Handler mHandler;
	
	public static interface OnChatViewTouchListener {
		
		public void onChatViewTouch(View v);
	}
	
	// Runs on each ACTION_DOWN on the message list. In text mode it only hides the keyboard; with
	// the emoticon pager or plus menu open it closes the footer and switches to the nothing mode;
	// in the nothing and audio modes it changes nothing.
	protected OnChatViewTouchListener mOnChatViewTouchListener = new OnChatViewTouchListener() {
		
		@Override
		public void onChatViewTouch(View v) {
			switch (mInputState) {
			case INPUT_STATE_NOTHING:
				
				return;
				
			case INPUT_STATE_TEXT: {
				
				mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
				return;
				
			case INPUT_STATE_FACE:
				
				// There is no break here: the face case falls through into the plus case, so the
				// footer is also hidden and the mode reset.
				mEmotionManager.hide();
				
			case INPUT_STATE_PLUS: {
				
				mFooterView.setVisibility(View.GONE);
				mInputState = INPUT_STATE_NOTHING;
			}
				break;
				
			case INPUT_STATE_AUDIO:
				
				return;
				
			default:
				break;
			}
		}
	};
	
	// Inflation constructor; delegates with a default style of 0.
	public BaseChatView(Context context , AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public BaseChatView(Context context , AttributeSet attrs , int defStyle)
	{
		super(context , attrs , defStyle);
		
		// Only an Activity is accepted, because later code casts the context to Activity for
		// finish(), window soft-input modes, the handler's looper and starting the picker.
		if (!(context instanceof Activity)) {
			
			throw new RuntimeException("context 上下文对象必须为 Activity 类型， 比如： MainActivity.this");
		}
		
		mActivityReference = new WeakReference(context);
		
		TypedArray a = null;
		
		try {
			
			// Reads the five custom attributes, each only when present, so an absent attribute
			// keeps the field's default. For example max_gif_count_in_message="0" or "-3" ends up
			// as 9, and a missing one also gives 9.
			a = context.obtainStyledAttributes(attrs, ResourceIdHelper.getStyleableIds((Context)mActivityReference.get(), new String[] {
					"IMChatView_max_gif_count_in_message",
					"IMChatView_title_bar_visible",
					"IMChatView_user_name_visible",
					"IMChatView_main_photo_visible",
					"IMChatView_main_photo_corner_radius"
			}));
							
			if (a.hasValue(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "styleable", "IMChatView_max_gif_count_in_message"))) {
				
				mMaxGifCountInMessage = a.getInteger(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "styleable", "IMChatView_max_gif_count_in_message"), 
						DEFAULTDISPLAYMAXGIFNUMINMESSAGE);
				
				if (mMaxGifCountInMessage <= 0 ) {
					
					mMaxGifCountInMessage = DEFAULTDISPLAYMAXGIFNUMINMESSAGE;
				}				
			}
			
			else {

				mMaxGifCountInMessage = DEFAULTDISPLAYMAXGIFNUMINMESSAGE;
			}
			
			if (a.hasValue(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "styleable", "IMChatView_title_bar_visible"))) {
				mTitleBarVisible = a.getBoolean(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "styleable", "IMChatView_title_bar_visible"), mTitleBarVisible);
			}
			
			if (a.hasValue(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "styleable", "IMChatView_main_photo_visible"))) {
				mUserMainPhotoVisible = a.getBoolean(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "styleable", "IMChatView_main_photo_visible"), mUserMainPhotoVisible);
			}
			
			if (a.hasValue(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "styleable", "IMChatView_main_photo_corner_radius"))) {
				mUserMainPhotoCornerRadius = a.getDimensionPixelSize(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "styleable", "IMChatView_main_photo_corner_radius"), mUserMainPhotoCornerRadius);
			}
			
		}
		
		finally {

			// Recycling in finally releases the TypedArray even when an attribute lookup throws.
			if (a != null) {
			
				a.recycle();				
			}
		}
		
		// initViews must run before addListeners, which attaches listeners to views that initViews
		// finds.
		initViews(context);
		
		addListeners();
	}
	
	// Code-only constructor: no attributes are read, so the title bar, photo, name and GIF
	// settings keep their field defaults.
	public BaseChatView(Activity activity){
		super(activity);
		
		if(activity == null){
			Log.e("im", "activity == null");
			throw new RuntimeException("context不能为null");
		}
		
		if (!(activity instanceof Activity)) {
			Log.e("im", "!(activity instanceof Activity)");
			
			throw new RuntimeException("context必须为Activity 如:MainActivity.this");
		}
		
		initViews(activity);
		
		addListeners();
	}
	
	/**
	 * 在右侧标题栏上想要监听的话 调用该方法 添加点击事件...
	 * @param listener View.OnClickListener
	 */
	public void setOnRightTitleBarClickListener(View.OnClickListener listener){
		this.mRightTitleBarlistener = listener;
	}
	
	/**
	 * 在左侧标题栏上想要监听的话 调用该方法 添加点击事件...
	 * @param listener View.OnClickListener
	 */
	public void setOnLeftTitleBarClickListener(View.OnClickListener listener){
		this.mLeftTitleBarlistener = listener;
	}
	
	/**
	 * 设置是否显示 标题栏
	 * 
	 * @param visible
	 */
	public void setTitleBarVisible(boolean visible) {
		
		// When the activity reference is cleared, only the flag is stored; otherwise the title bar
		// view is shown or hidden too. initCtrls applies the stored flag when the views are first
		// built.
		if (mActivityReference.get() == null) {
			
			mTitleBarVisible = visible;
		}
		
		else {
			if(visible){
				BaseChatView.this.findViewById(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "imchatview_titlebar")).setVisibility(View.VISIBLE);
			} else {
				BaseChatView.this.findViewById(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "imchatview_titlebar")).setVisibility(View.GONE);
			}
			
			mTitleBarVisible = visible;
		}
	}
	
	public boolean isTitleBarVisible() {
		
		return mTitleBarVisible;
	}
	
	// Each of the six title-bar button setters below also makes its button visible, whatever its
	// visibility was before.
	public void setRightTitleBarBackground(int resId) {
		
		if (mTitleRightBtn != null) {
			
			mTitleRightBtn.setVisibility(View.VISIBLE);
			mTitleRightBtn.setBackgroundResource(resId);
		}
	}
	
	public void setRightTitleBarImage(int resId) {
		
		if (mTitleRightBtn != null) {

			mTitleRightBtn.setVisibility(View.VISIBLE);
			mTitleRightBtn.setImageResource(resId);
		}
	}
	
	public void setRightTitleBarText(String text) {
		
		if (mTitleRightBtn != null) {

			mTitleRightBtn.setVisibility(View.VISIBLE);
			mTitleRightBtn.setText(text);
		}
	}
	
	public void setLeftTitleBarImage(int resId) {
		
		if (mBackBtn != null) {

			mBackBtn.setVisibility(View.VISIBLE);
			mBackBtn.setImageResource(resId);
		}
	}
	
	public void setLeftTitleBarBackground(int resId) {
		
		if (mBackBtn != null) {

			mBackBtn.setVisibility(View.VISIBLE);
			mBackBtn.setBackgroundResource(resId);
		}
	}
	
	public void setLeftTitleBarText(String text) {
		
		if (mBackBtn != null) {

			mBackBtn.setVisibility(View.VISIBLE);
			mBackBtn.setText(text);
		}
	}
	
	/**
	 * 设置是否显示 用户头像
	 * 
	 * @param visible
	 */
	public void setUserMainPhotoVisible(boolean visible) {
		
		// The value is kept here even with no adapter yet; the adapter receives it only if it is
		// already set.
		mUserMainPhotoVisible = visible;
		
		if (mAdapter != null) {
			
			mAdapter.setUserMainPhotoVisible(visible);
		}
	}
	
	public boolean isUserMainPhotoVisible() {
		
		return mUserMainPhotoVisible;
	}
	
	public void setUserMainPhotoCornerRadius(int cornerRadius) {
		
		mUserMainPhotoCornerRadius = cornerRadius;
		
		if (mAdapter != null) {
			
			mAdapter.setUserMainPhotoCornerRadius(cornerRadius);
		}
	}
	
	public int getUserMainPhotoCornerRadius() {
		
		return mUserMainPhotoCornerRadius;
	}
	
	/**
	 * 设置是否显示 用户昵称
	 * 
	 * @param visible
	 */
	public void setUserNameVisible(boolean visible) {
		
		mUserNameVisible = visible;
		
		if (mAdapter != null) {
			
			mAdapter.setShowNickname(visible);
		}
	}
	
	public boolean isUserNameVisible() {
		
		return mUserNameVisible;
	}
	
	// Values of zero or below throw a RuntimeException; otherwise the loader's threshold is
	// updated if the loader exists, and the value is stored. For example, passing 5 sets the
	// threshold to 5.
	public void setMaxGifCountInMessage(int max) {
		
		if (max <= 0) {
			
			throw new RuntimeException("setMaxGifCountInMessage()方法，参数必须大于 0 !");
		}
		
		if (mGifEmotionUtils != null) {
			
			mGifEmotionUtils.setThreshold(max);
		}
		
		mMaxGifCountInMessage = max;
	}
	
	public int getMaxGifCountInMessage() {
		
		return mMaxGifCountInMessage;
	}
	
	// Returns early, leaving mIDs unset, when the activity reference is already cleared.
	protected void initIDs() {
		
		if (mActivityReference.get() == null) {
			
			return;
		}
		
		mIDs = new ArrayList();
		
		mIDs.add(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "layout", "im_chatview_item_chatting"));
		mIDs.add(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "chatting_item_system"));
		mIDs.add(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "chatting_item_system_content"));
		mIDs.add(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "chatting_item_left_userhead"));
		mIDs.add(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "chatting_item_left_addon"));
		mIDs.add(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "chatting_item_left_username"));
		mIDs.add(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "chatting_item_left_content"));
		mIDs.add(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "content_left_image_root"));
		mIDs.add(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "content_left_image_progress"));
		mIDs.add(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "content_left_image_mask"));
		mIDs.add(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "content_left_image"));
		mIDs.add(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "chatting_item_right_userhead"));
		mIDs.add(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "chatting_item_right_addon"));
		mIDs.add(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "chatting_item_right_username"));
		mIDs.add(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "chatting_item_right_content"));
		mIDs.add(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "content_right_image_root"));
		mIDs.add(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "content_right_image_progress"));
		mIDs.add(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "content_right_image_mask"));
		mIDs.add(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "content_right_image"));
		mIDs.add(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "chatting_item_right_progress"));
		mIDs.add(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "chatting_item_left"));
		mIDs.add(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "chatting_item_right"));
		// The two zero entries hold positions 22 and 23; removing them would shift every later
		// position. Positions read elsewhere: 24 send/audio switch, 25 back, 26 plus, 27 face, 28
		// choose photo, 29 take photo, 30 right title button, 31 root layout.
		mIDs.add(0);
		mIDs.add(0);
		mIDs.add(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "imchatview_sendoraudioswtich"));
		mIDs.add(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "imchatview_back"));
		mIDs.add(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "imchatview_plus"));
		mIDs.add(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "imchatview_face"));
		mIDs.add(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "imchatview_choosephoto"));
		mIDs.add(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "imchatview_takephoto"));
		mIDs.add(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "imchatview_titlebarright"));
		mIDs.add(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "imchatview_root"));
		mIDs.add(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "layout", "im_chatview_image"));
		mIDs.add(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "chatting_item_custom_view"));
		mIDs.add(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "content_left_custom_root"));
		mIDs.add(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "content_right_custom_root"));
		mIDs.add(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "left_content_chat"));
		mIDs.add(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "right_content_chat"));
	}
	
	// Finds all child views after inflation, some by mIDs position and some by resource name. The
	// title bar's visibility follows mTitleBarVisible, and the edit text takes focus.
	protected void initCtrls() 
	{
		if (mTitleBarVisible) {
			BaseChatView.this.findViewById(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "imchatview_titlebar")).setVisibility(View.VISIBLE);
		} else {
			BaseChatView.this.findViewById(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "imchatview_titlebar")).setVisibility(View.GONE);
		}
		// <-- titlebar
		mBackBtn = (CustomImageButton) findViewById((Integer)mIDs.get(25));
		mTitleTextView = (TextView) findViewById(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "imchatview_title"));
		titleLayout = (RelativeLayout) findViewById(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "imchatview_titlebar"));
		dividinglineView = (ImageView) findViewById(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "dividingline"));
		mTitleRightBtn = (CustomImageButton) findViewById((Integer)mIDs.get(30));
		
		this.mListView = (ListView)findViewById(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "imchatview_listview"));
		// <-- footer
		this.mFooterBar = ((LinearLayout)findViewById(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "imchatview_inputbar")));
		this.mFaceBtn = ((ImageButton)findViewById((Integer)mIDs.get(27)));
		this.mPlusBtn = ((ImageButton)findViewById((Integer)mIDs.get(26)));
		this.mContentEditText = ((EditText)findViewById(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "imchatview_edittext")));
		this.mContentEditText.requestFocus();
		this.mSendOrAudioSwitchBtn = ((CustomImageButton)findViewById((Integer)mIDs.get(24)));
		
		this.mRecordBtn = (CustomImageButton)this.findViewById(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "imchatview_record"));
		
		this.mFooterView = this.findViewById(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "imchatview_footer"));
		this.mFacesViewPager = ((ViewPager)findViewById(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "imchatview_facesviewpager")));
		this.mFacesViewPagerIndexPanel = this.findViewById(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "imchatview_facesindexpanel"));
		this.mPlusContentView = this.findViewById(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "imchatview_pluscontent"));
		this.mChoosePhotoBtn = ((ImageButton)findViewById((Integer)mIDs.get(28)));
		this.mTakePhotoBtn = ((ImageButton)findViewById((Integer)mIDs.get(29)));
		
		this.mResizeLayout = ((IMResizeLayout)findViewById((Integer)mIDs.get(31)));
		
		this.mChoosePhotoTxt = ((TextView)findViewById(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "imchatview_choosephoto_txt")));
		this.mTakePhotoTxt = ((TextView)findViewById(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "imchatview_takephoto_txt")));
		
		this.mNewPlusMenuLayout3 = ((LinearLayout)findViewById(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "plusmenu_layout_3")));
		this.mNewPlusMenuBtn3 = ((ImageButton)findViewById(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "plusmenu_btn_3")));
		this.mNewPlusMenuTxt3 = ((TextView)findViewById(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "plusmenu_btntxt_3")));
		
		this.mNewPlusMenuLayout4 = ((LinearLayout)findViewById(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "plusmenu_layout_4")));
		this.mNewPlusMenuBtn4 = ((ImageButton)findViewById(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "plusmenu_btn_4")));
		this.mNewPlusMenuTxt4 = ((TextView)findViewById(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "id", "plusmenu_btntxt_4")));
		
		
		// 根据布局高度的变化推算软键盘高度
		
		this.mResizeLayout.setOnResizeListener(new IMResizeLayout.OnResizeListener()
		{

			@Override
			public void OnResize(final int w, final int h, final int oldW, final int oldH)
			{
				
				// Once a height above 208dp has been recorded, later resizes are ignored and the
				// value stays fixed; at density 2.0 that limit is 416px.
				if (mKeyboardHeight > DensityUtils.dpToPx((Context)mActivityReference.get(), 208)) {
					
					return;
				}
				
				// A zero old width or height is taken to mean the layout had not been measured
				// yet.
				if (oldW == 0 || oldH == 0) { 
					
					return;
				}
				
				// Only a shrink of the layout (new height below old) counts as a keyboard height.
				// For oldH=1200 and h=500 the height is 700px.
				if (h < oldH) {
					
					mKeyboardHeight = oldH - h;
					resetFooterViewHeight();
				}
			}
			
		});
	}
	
	// Sizes the emoticon pager from the footer's own layout height. It subtracts the index panel
	// and three 32dp strips, splits the remainder by the 0.382 and 0.618 factors over 2.764, gives
	// the pager three rows plus the strips, and pads the footer top. Both layout params must hold
	// fixed pixel heights; a match_parent or wrap_content value is negative and yields a negative
	// size.
	protected void resetFooterViewHeight()
	{
		
		// With no keyboard height yet, 170dp is stored; the calculation below does not read
		// mKeyboardHeight.
		if (mKeyboardHeight <= 0) {
			
			mKeyboardHeight = DensityUtils.dpToPx((Context)mActivityReference.get(), 170);
		}
		
		// 总高度
		int wholeHeight = mFooterView.getLayoutParams().height;
		
		// IndexPanelHeight
		int indexPanelHeight = mFacesViewPagerIndexPanel.getLayoutParams().height;
		
		// Example at density 2.0 (32dp = 64px): a whole height of 600 and a panel of 40 leave
		// 600-40-192 = 368. Rows are 368*0.382/2.764 = 50, padding is 368*0.618/2.764 = 82, and
		// the pager gets 50*3+192 = 342.
		int faceOrMenuViewHeight = wholeHeight - indexPanelHeight - DensityUtils.dpToPx((Context)mActivityReference.get(), 32) * 3;
		
		int facesViewHeight = (int)(faceOrMenuViewHeight * 0.382 / 2.764);
		
		int facesViewPaddingTop = (int)(faceOrMenuViewHeight * 0.618 / 2.764);
		
		// 设置高度
		ViewGroup.LayoutParams params = mFacesViewPager.getLayoutParams();
		
		params.height = facesViewHeight * 3 + DensityUtils.dpToPx((Context)mActivityReference.get(), 32) * 3;
		
		mFacesViewPager.setLayoutParams(params);
		
		mFooterView.setPadding(0, facesViewPaddingTop, 0, 0);
	}
	
	// Routes these seven buttons to onClick; the record button and the text box get their own
	// listeners in addListeners.
	protected void initListeners() {
		
		mSendOrAudioSwitchBtn.setOnClickListener(this);
		mBackBtn.setOnClickListener(this);
		mPlusBtn.setOnClickListener(this);
		mFaceBtn.setOnClickListener(this);
		mChoosePhotoBtn.setOnClickListener(this);
		mTakePhotoBtn.setOnClickListener(this);
		mTitleRightBtn.setOnClickListener(this);
	}
	
	// The order of steps matters. The context is stored and given to ImageFileManager, and the
	// layout is inflated into this view. mIDs is filled before initCtrls reads it, and the views
	// exist before initListeners and before EmotionManager receives the pager, the index panel and
	// the handler. The getHandler call here creates the ChatHandler.
	protected void initViews(Context context) {
		
		mActivityReference = new WeakReference(context);
		
		ImageFileManager.setContext((Context)mActivityReference.get());
		LayoutInflater.from(context).inflate(ResourceIdHelper.getResourceId(context, "layout", "im_chatview"), this);
		
		initIDs();
		
		this.mInputMethodManager = ((InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE));
		initCtrls();
		initListeners();
		
		mEmotionManager = new EmotionManager((Activity)mActivityReference.get(), mFacesViewPager, mFacesViewPagerIndexPanel, getHandler());
		mGifEmotionUtils = new EmoticonTextLoader(mMaxGifCountInMessage);
		mPlusMenuList = new ArrayList();
		mPlusMenuListeners = new ArrayList();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{

		// Compares the raw measure specs: with the mode unchanged, a smaller spec means less
		// height, and the emoticon pager and footer are then hidden. Touching the text box sets
		// adjust-resize, so a keyboard shown that way closes any open panel through this check.
		if (mLastHeightMeasureSpec > heightMeasureSpec)
		{
			// 隐藏表情选择框
			mEmotionManager.hide();
			mFooterView.setVisibility(View.GONE);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mLastHeightMeasureSpec = heightMeasureSpec;
	}
	
	/**
	 * 设置标题内容
	 * @param title
	 */
	public void setTitle(String title)
	{
		this.mTitleTextView.setText(title);
	}
	
	/**
	 * 设置标题颜色
	 * @param color
	 */
	public void setTitleColor(int color)
	{
		this.mTitleTextView.setTextColor(color);
	}
	
	/**
	 * 设置字体大小
	 * @param size
	 */
	public void setTitleSize(float size)
	{
		this.mTitleTextView.setTextSize(size);
	}
	
	/**
	 * 设置标题位置
	 * @param gravity
	 */
	public void setTitleGravity(int gravity)
	{
		// The title is always centred in its parent. Gravity.LEFT also places it right of the
		// dividing line with a 15px left margin, Gravity.CENTER zeroes the margins, and any other
		// value gets only the centring rule. Margins are raw pixels.
		RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		switch (gravity)
		{
			case Gravity.LEFT: {
				titleLayoutParams.setMargins(15, 0, 0, 0);
				titleLayoutParams.addRule(RelativeLayout.RIGHT_OF, dividinglineView.getId());
			}
				break;
			case Gravity.CENTER: {
				titleLayoutParams.setMargins(0, 0, 0, 0);
			}
				break;	
		}
		this.mTitleTextView.setLayoutParams(titleLayoutParams);
	}
	
	/**
	 * 设置标题栏的背景颜色
	 * @param color
	 */
	public void setTitleBarBackgroundColor(int color)
	{
		this.titleLayout.setBackgroundColor(color);
	}
	
	/**
	 * 设置标题栏背景图片
	 * @param resid
	 */
	public void setTitleBarBackground(int resid)
	{
		this.titleLayout.setBackgroundResource(resid);
	}
	
	/**
	 * 设置标题栏分界线显示
	 * @param visible
	 */
	public void setTitleBarDividinglineVisible(boolean visible)
	{
		if(visible){
			dividinglineView.setVisibility(View.VISIBLE);
		} else {
			dividinglineView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 设置标题栏分界线背景图片
	 * @param resid
	 */
	public void setTitleBarDividinglineImage(int resid)
	{
		this.dividinglineView.setImageResource(resid);
	}
	
	/**
	 * 设置表情按钮背景图片
	 * @param resid
	 */
	public void setFaceBtnImage(int resid)
	{
		this.mFaceBtn.setImageResource(resid);
	}
	
	/**
	 * 设置加号按钮背景图片
	 * @param resid
	 */
	public void setPlusBtnImage(int resid)
	{
		this.mPlusBtn.setImageResource(resid);
	}
	
	/**
	 * 设置聊天界面对方发言气泡背景图片
	 * @param resid
	 */
	public void setChatLeftBubbleBackground(int resid)
	{
		if(this.mAdapter != null){
			this.mAdapter.setLeftBubbleBackground(resid);
		}
	}
	
	/**
	 * 设置聊天界面我方发言气泡背景图片
	 * @param resid
	 */
	public void setChatRightBubbleBackground(int resid)
	{
		if(this.mAdapter != null){
			this.mAdapter.setRightBubbleBackground(resid);
		}
	}
	
	/**
	 * 设置聊天界面对方发言气泡字体颜色
	 * @param color
	 */
	public void setChatLeftBubbleTextColor(int color)
	{
		if(this.mAdapter != null){
			this.mAdapter.setLeftBubbleTextColor(color);
		}
	}
	
	/**
	 * 设置聊天界面我方发言气泡字体颜色
	 * @param color
	 */
	public void setChatRightBubbleTextColor(int color)
	{
		if(this.mAdapter != null){
			this.mAdapter.setRightBubbleTextColor(color);
		}
	}
	
	/**
	 * 设置聊天界面背景颜色
	 * @param color
	 */
	public void setChatViewBackgroundColor(int color)
	{
		this.mListView.setBackgroundColor(color);
	}
	
	/**
	 * 设置聊天界面背景图片
	 * @param resid
	 */
	public void setChatViewBackground(int resid)
	{
		this.mListView.setBackgroundResource(resid);
	}
	
	/**
	 * 设置聊天界面时间条背景图片
	 * @param resid
	 */
	public void setChatTimeBackground(int resid)
	{
		if(this.mAdapter != null){
			this.mAdapter.setTimeBackground(resid);
		}
	}
	
	/**
	 * 设置聊天界面显示时间条
	 * @param visible
	 */
	public void setChatTimeVisible(boolean visible)
	{
		if(this.mAdapter != null){
			this.mAdapter.setTimeVisible(visible);
		}
	}
	
	/**
	 * 设置底部输入栏背景图
	 * @param resid
	 */
	public void setFooterBarBackground(int resid)
	{
		this.mFooterBar.setBackgroundResource(resid);
	}
	
	/**
	 * 设置底部分页背景颜色
	 * @param color
	 */
	public void setFooterViewBackgroundColor(int color)
	{
		this.mFooterView.setBackgroundColor(color);
	}
	
	/**
	 * 设置发送语音图标
	 * @param resid
	 */
	public void setSendBtnVoiceImage(int resid)
	{
		// Applies the icon now and also stores it, so it is reused whenever the text box becomes
		// empty or audio mode is left.
		this.mSendBtnVoiceImageResId = resid;
		this.mSendOrAudioSwitchBtn.setImageResource(resid);
	}
	
	/**
	 * 设置发送键盘图标
	 * @param resid
	 */
	public void setSendBtnKeyboardImage(int resid)
	{
		// Only stored here; used when switching into audio mode.
		this.mSendBtnKeyboardImageResId = resid;
	}
	
	
	/**
	 * 设置输入框内容不为空时发送按钮的图标
	 * @param resid
	 */
	public void setSendBtnTextImage(int resid)
	{
		// Only stored here; onTextChanged applies it once the text box holds text.
		this.mSendBtnTextImageResId = resid;
	}
	
	
	public void setSendBtnTextBackground(int resid)
	{
		this.mSendBtnTextBackgroundResId = resid;
	}
	
	/**
	 * 设置输入框内容不为空时发送按钮文字
	 * @param text
	 */
	public void setSendBtnText(String text)
	{
		this.mSendBtnText = text;
	}
	
	/**
	 * 设置输入框内容不为空时发送按钮文字颜色
	 * @param color
	 */
	public void setSendBtnTextColor(int color)
	{
		this.mSendBtnTextColor = color;
		// Applied to the button now and stored, so onTextChanged reapplies it whenever text is
		// present.
		this.mSendOrAudioSwitchBtn.setColor(color);
		
		
	}
	
	/**
	 * 设置输入框内容为空时发送按钮的背景
	 * @param resid
	 */
	public void setSendBtnBackground(int resid)
	{
		this.mSendBtnBackground = resid;
		
		// Applied now and stored; the audio toggle and the empty-text state reapply it.
		this.mSendOrAudioSwitchBtn.setBackgroundResource(resid);
	}
	
	// Converts dp to pixels with rounding: a width of 60 at density 2.0 gives 60*2.0+0.5 = 120.5,
	// cast to 120.
	public void setSendBtnWidth(int width)
	{
		ViewGroup.LayoutParams params = this.mSendOrAudioSwitchBtn.getLayoutParams();

		params.width = (int)(width*((Context)mActivityReference.get()).getResources().getDisplayMetrics().density + 0.5);
		
		this.mSendOrAudioSwitchBtn.setLayoutParams(params);
	}
	
	/**
	 * 设置输入框录音按钮的背景
	 * @param resid
	 */
	public void setRecordBtnBackground(int resid)
	{
		this.mRecordBtnBackground = resid;
		this.mRecordBtn.setBackgroundResource(resid);
	}
	
	
	// Also clears the button text, so only the image shows.
	public void setRecordBtnImage(int resid)
	{
		this.mRecordBtnImageResId = resid;
		this.mRecordBtn.setImageResource(resid);
		this.mRecordBtn.setText("");
	}
	
	/**
	 * 设置录音时取消按钮的背景
	 * @param resid
	 */
	public void setRecordCancleImage(int resid)
	{
		this.mRecordCancleImageResId = resid;
	}
	
	/**
	 * 设置录音时音量调节图标
	 * @param prefix
	 * @param nums
	 */
	public void setRecordingImage(String prefix , int nums)
	{
		this.mRecordingImageName = prefix;
		this.mRecordingImageNums = nums;
	}
	
	/**
	 * 设置默认加号菜单 选项 1
	 * @param resid
	 */
	public void setPlusMenuPictureBtnImage(int resid)
	{
		this.mChoosePhotoBtn.setImageResource(resid);
	}
	
	
	public void setPlusMenuPictureBtnText(String text)
	{
		this.mChoosePhotoTxt.setText(text);
	}
	
	
	public void setPlusMenuPictureBtnTextColor(int color)
	{
		this.mChoosePhotoTxt.setTextColor(color);
	}
	
	
	/**
	 * 设置默认加号菜单 选项 2
	 * @param resid
	 */
	public void setPlusMenuPhotoBtnImage(int resid)
	{
		this.mTakePhotoBtn.setImageResource(resid);
	}
	
	
	public void setPlusMenuPhotoBtnText(String text)
	{
		this.mTakePhotoTxt.setText(text);
	}
	
	
	public void setPlusMenuPhotoBtnTextColor(int color)
	{
		this.mTakePhotoTxt.setTextColor(color);
	}
	

	/**
	 * 添加增长菜单
	 * @param menu
	 * @param extern
	 */
	public void addNewPlusMenu(PlusMenu menu , OnClickListener extern)
	{
		// Only the first two added menus get visible slots (layouts 3 and 4); later ones are kept
		// in the lists but never shown. A name colour of 0 keeps the layout's colour, and a null
		// listener leaves the button's listener unchanged.
		mPlusMenuList.add(menu);
		mPlusMenuListeners.add(extern);
		
		switch (mPlusMenuList.size())
		{
			case 1: {
				this.mNewPlusMenuLayout3.setVisibility(View.VISIBLE);
				this.mNewPlusMenuBtn3.setImageResource(menu.getMenuImageresId());
				this.mNewPlusMenuTxt3.setText(menu.getMenuName());
				if(menu.getMenuNameColor() != 0){
					this.mNewPlusMenuTxt3.setTextColor(menu.getMenuNameColor());
				}
				if(extern != null){
					this.mNewPlusMenuBtn3.setOnClickListener(extern);
				}
			}
				break;
			case 2: {
				this.mNewPlusMenuLayout4.setVisibility(View.VISIBLE);
				this.mNewPlusMenuBtn4.setImageResource(menu.getMenuImageresId());
				this.mNewPlusMenuTxt4.setText(menu.getMenuName());
				if(menu.getMenuNameColor() != 0){
					this.mNewPlusMenuTxt4.setTextColor(menu.getMenuNameColor());
				}
				if(extern != null){
					this.mNewPlusMenuBtn4.setOnClickListener(extern);
				}
			}
				break;
		}
	}
	
	/**
	 * 设置系统提示消息背景图片
	 * @param resid
	 */
	public void setChatSystemTipsBackground(int resid)
	{
		if(this.mAdapter != null){
			this.mAdapter.setSystemTipsBackground(resid);
		}
	}
	
	/**
	 * 设置系统提示消息字体颜色
	 * @param color
	 */
	public void setChatSystemTipsTextColor(int color)
	{
		if(this.mAdapter != null){
			this.mAdapter.setSystemTipsTextColor(color);
		}
	}
	
	/**
	 * 设置自定义聊天类型布局的初始化监听。
	 * @param listener
	 */
	public void setOnChatCustomChatViewInitListener(IMChatView.OnChatCustomChatViewInitListener listener)
	{
		if(this.mAdapter != null){
			this.mAdapter.setCustomChatViewInitListener(listener);
		}
	}
	
	
	public void setOnChatCustomTipsViewInitListener(IMChatView.OnChatCustomTipsViewInitListener listener)
	{
		if(this.mAdapter != null){
			this.mAdapter.setCustomTipsViewInitListener(listener);
		}
	}
	
	
	// Has an effect only when mAdapter is already set; the drawable must be a BitmapDrawable or
	// the cast throws. The bitmap is cached under "LeftUserMainPhoto", the same key the Bitmap
	// overload uses.
	public void setLeftUserMainPhoto(int imageId)
	{
		if(this.mAdapter != null){
			Drawable drawable = ((Activity)mActivityReference.get()).getResources().getDrawable(imageId);
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			this.mAdapter.cacheBitmap("LeftUserMainPhoto", bitmap);
		}
	}
	
	
	/**
	 * 设置对方头像
	 * @param bm
	 */
	public void setLeftUserMainPhoto(Bitmap bm)
	{
		if(this.mAdapter != null){
			this.mAdapter.cacheBitmap("LeftUserMainPhoto", bm);
		}
	}
	
	/**
	 * 设置我方头像
	 * @param imageId
	 */
	public void setRightUserMainPhoto(int imageId)
	{
		if(this.mAdapter != null){
			Drawable drawable = ((Activity)mActivityReference.get()).getResources().getDrawable(imageId);
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			this.mAdapter.cacheBitmap("RightUserMainPhoto", bitmap);
		}
	}

	/**
	 * 设置我方头像
	 * @param bm
	 */
	public void setRightUserMainPhoto(Bitmap bm)
	{
		if(this.mAdapter != null){
			this.mAdapter.cacheBitmap("RightUserMainPhoto", bm);
		}
	}
	
	protected String getChatRoomTitle()
	{
		return mTitleTextView.getText().toString();
	}
	
	@Override
	public void onClick(View v)
	{
		// Dispatches by view id through mIDs positions 24 to 30. Ids at positions 31, 3, 11 and 12
		// match but do nothing, and unknown ids are ignored.
		int id = v.getId();
		
		if (id == ((Integer)this.mIDs.get(24))) {
			
			this.onSendOrSwithAudioBtnClick(v);
		}
		
		else if (id ==  ((Integer)this.mIDs.get(25))) {
			
			this.onBackBtnClick(v);
		} 
		
		else if (id ==  ((Integer)this.mIDs.get(26))) {
			
			this.onPlusBtnClick(v);
		} 
		
		else if (id ==  ((Integer)this.mIDs.get(27))) {
			
			this.onFaceBtnClick(v);
		} 
		
		else if (id ==  ((Integer)this.mIDs.get(28))) {
			
			this.onChoicePhotoBtnClick(v);
		} 
		
		else if (id ==  ((Integer)this.mIDs.get(29))) {
			
			this.onTakePhotoBtnClick(v);
		}
		
		else if (id == ((Integer)this.mIDs.get(30))) {
			
			this.onRightTitleBarBtnClick(v);
		}
		
		else if (id == 
				((Integer)this.mIDs.get(31))) {
			
		}
		
		else if (id == 
				((Integer)this.mIDs.get(3))) {
			
			
		} else if (id == 
				((Integer)this.mIDs.get(11))) {
			
		} else if (id == 
				((Integer)this.mIDs.get(12))) {
			
		}
	}
	
	/**
	 * 发送文字消息
	 * @param text
	 * @return 
	 */
	protected abstract boolean onSendText(String text);
	
	// Non-empty text goes to onSendText, and only a true result clears the box and the cached span
	// builder. Empty text toggles audio mode instead, so the same button both sends and switches
	// modes.
	protected void onSendOrSwithAudioBtnClick(View v)
	{
		String text = mContentEditText.getText().toString();

		if (text.length() > 0)
		{
			if (this.onSendText(text))
			{
				// 发送文本消息成功 , 清空内容
				mContentEditText.setText("");
				mBuilder = null;
			}
		}
		
		else {
			
			// 音频
			this.onSwitchAudioBtnClick(v);
		}
	}
	
	// With no left listener set, the host activity is finished; with one, only the listener runs.
	protected void onBackBtnClick(View v)
	{
		if(this.mLeftTitleBarlistener == null){
			((Activity)mActivityReference.get()).finish();
			return;
		}
		this.mLeftTitleBarlistener.onClick(v);
	}
	
	
	
	// Pressing plus while the plus menu is open closes the footer and returns to the nothing mode.
	// From any other mode the footer opens with the plus content in place of the emoticon pager.
	protected void onPlusBtnClick(View v)
	{
		if (this.INPUT_STATE_PLUS == mInputState) {
			
			mFooterView.setVisibility(View.GONE);
			mInputState = INPUT_STATE_NOTHING;
			
			return;
		}
		
		switch (mInputState)
		{
			case INPUT_STATE_NOTHING: {
				
				mFooterView.setVisibility(View.VISIBLE);
				mFacesViewPager.setVisibility(View.GONE);
				mPlusContentView.setVisibility(View.VISIBLE);
			}
				break;

			case INPUT_STATE_TEXT: {
				mFooterView.setVisibility(View.VISIBLE);
				mFacesViewPager.setVisibility(View.GONE);
				mPlusContentView.setVisibility(View.VISIBLE);
				((Activity)mActivityReference.get()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

				// In text mode the window has just been switched to adjust-pan; the footer height
				// is recomputed from the latest keyboard measurement, and then the keyboard is
				// hidden.
				resetFooterViewHeight();
				mInputMethodManager.hideSoftInputFromWindow(mFooterView.getWindowToken(), 0);
				
			}
				break;

			case INPUT_STATE_FACE: {
				mEmotionManager.hide();
				mFacesViewPager.setVisibility(View.GONE);
				mPlusContentView.setVisibility(View.VISIBLE);
			}
				break;

			case INPUT_STATE_AUDIO: /* 不论底部是否显示加号分页 */
			{
				// onSwitchAudioBtnClick sees audio mode, so it restores the text box, shows the
				// keyboard and sets text mode; the footer is then opened and the mode set to plus
				// at the end.
				onSwitchAudioBtnClick(mSendOrAudioSwitchBtn);

				mFooterView.setVisibility(View.VISIBLE);
				mFacesViewPager.setVisibility(View.GONE);
				mPlusContentView.setVisibility(View.VISIBLE);
			}
				break;

			case INPUT_STATE_PLUS: {
				
				Log.e("im", "mInputState=INPUT_STATE_PLUS");
			}
				break;

			default:
				Log.e("im", "mInputState="+mInputState);
				break;
		}
		
		mInputState = INPUT_STATE_PLUS;
	}
	

	// Works like onPlusBtnClick for the emoticon pager: a second press closes it; otherwise the
	// plus content is hidden, the pager shown and EmotionManager.show called. mBuilder is dropped,
	// so the next insertion rebuilds spans from the plain text.
	protected void onFaceBtnClick(View v)
	{
		if (mInputState == INPUT_STATE_FACE) {
			
			mEmotionManager.hide();
			mFooterView.setVisibility(View.GONE);
			mInputState = INPUT_STATE_NOTHING;
			
			return;
		}
		
		switch (mInputState)
		{
			case INPUT_STATE_NOTHING: {
				mPlusContentView.setVisibility(View.GONE);
				mFacesViewPager.setVisibility(View.VISIBLE);
				mFooterView.setVisibility(View.VISIBLE);
			}
				break;

			case INPUT_STATE_TEXT: {
				
				mPlusContentView.setVisibility(View.GONE);
				mFacesViewPager.setVisibility(View.VISIBLE);
				mFooterView.setVisibility(View.VISIBLE);
				
				// 弹出表情时隐藏软键盘
				((Activity)mActivityReference.get()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				resetFooterViewHeight();
				mInputMethodManager.hideSoftInputFromWindow(mFooterView.getWindowToken(), 0);
				
				
			}
				break;

			case INPUT_STATE_FACE: {
				Log.e("im", "mInputState=INPUT_STATE_FACE");
			}
				break;

			case INPUT_STATE_AUDIO: /* 不论底部是否显示加号分页 */
			{
				onSwitchAudioBtnClick(mSendOrAudioSwitchBtn);
				mPlusContentView.setVisibility(View.GONE);
				mFacesViewPager.setVisibility(View.VISIBLE);
				mFooterView.setVisibility(View.VISIBLE);
			}
				break;

			case INPUT_STATE_PLUS: {
				mPlusContentView.setVisibility(View.GONE);
				mFacesViewPager.setVisibility(View.VISIBLE);
				mFooterView.setVisibility(View.VISIBLE);
			}
				break;

			default: {
				Log.e("im", "mInputState="+mInputState);
			}
				break;
		}
		
		mEmotionManager.show();
		
		mInputState = INPUT_STATE_FACE;

		mBuilder = null;
	}
	protected void onChoicePhotoBtnClick(View v)
	{
		
		// From API 19 on, the KITKAT request code is used, so onActivityResult resolves document
		// Uris.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			
			ImageFileManager.pickImage((Activity)mActivityReference.get(), CHOOSE_PHOTO_KITKAT);
		}
		
		else {
			ImageFileManager.pickImage((Activity)mActivityReference.get(), CHOOSE_PHOTO);
		}
	}
	
	protected void onTakePhotoBtnClick(View v)
	{
		// The Uri is kept in mImageUri because the TAKE_PHOTO branch of onActivityResult reads it
		// from this field, not from the result Intent.
		mImageUri = ImageFileManager.createCaptureUri();
		
		ImageFileManager.captureImage((Activity)mActivityReference.get(), mImageUri, TAKE_PHOTO);
	}
	
	protected void onRightTitleBarBtnClick(View v)
	{

		if (mRightTitleBarlistener != null) {
			mRightTitleBarlistener.onClick(v);
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		
		// Dispatches by request code. CHOOSE_PHOTO and CHOOSE_PHOTO_KITKAT act whenever data is
		// non-null, whatever the result code, while TAKE_PHOTO requires RESULT_OK. An exception in
		// any branch is printed and the photo is dropped.
		switch (requestCode)
		{
			case CHOOSE_PHOTO: {
				
				if (data != null) {
					
					try {
					
						Uri originalUri = data.getData();
						
						DTLog.d("CHOOSE_PHOTO originalUri=" + originalUri);
						
						sendPhotoMessage(originalUri);
						
					}
					
					catch (Exception e) {
						
						e.printStackTrace();
					}
				}
			}
				break;
				
			case TAKE_PHOTO: {
				
				switch (resultCode)
				{
					case Activity.RESULT_OK: {
					
						try {
						
							DTLog.d("TAKE_PHOTO=" + mImageUri);
							
							sendPhotoMessage(mImageUri);
							
						}
						
						catch(Exception e) {
							
							e.printStackTrace();
						}
					}
						break;

					default:
						break;
				}
				
			}
				break;
				
			case CHOOSE_PHOTO_KITKAT: {
				
				if (data != null) {
					
					try {
					
						Uri originalUri = data.getData();
						
						Context context = (Context)mActivityReference.get();
						
						String path;
						
						// 将选取结果的 Uri 解析为本地文件路径
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
								&& DocumentsContract.isDocumentUri(context, originalUri)) {
							
							// External-storage document ids look like "primary:DCIM/a.jpg". Only
							// the primary volume resolves, to the external storage directory plus
							// "/DCIM/a.jpg"; other volumes give null.
							if ("com.android.externalstorage.documents".equals(originalUri.getAuthority())) {
								
								String[] split = DocumentsContract.getDocumentId(originalUri).split(":");
								
								if ("primary".equalsIgnoreCase(split[0])) {
									path = Environment.getExternalStorageDirectory() + "/" + split[1];
								} else {
									path = null;
								}
							}
							
							else if ("com.android.providers.downloads.documents".equals(originalUri.getAuthority())) {
								
								// A download document id is parsed as a long, appended to the
								// public downloads content Uri, and the data column is queried; a
								// non-numeric id throws and is caught below.
								String documentId = DocumentsContract.getDocumentId(originalUri);
								
								path = MediaPathUtils.getDataColumn(context,
										ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
												Long.valueOf(documentId).longValue()), null, null);
							}
							
							else if ("com.android.providers.media.documents".equals(originalUri.getAuthority())) {
								
								// A media document id such as "image:42" picks the images, video
								// or audio table from its prefix and queries the row whose _id is
								// 42.
								String[] split = DocumentsContract.getDocumentId(originalUri).split(":");
								String type = split[0];
								Uri contentUri = null;
								
								if ("image".equals(type)) {
									contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
								} else if ("video".equals(type)) {
									contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
								} else if ("audio".equals(type)) {
									contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
								}
								
								path = MediaPathUtils.getDataColumn(context, contentUri, "_id=?", new String[] { split[1] });
							}
							
							else {
								path = null;
							}
						}
						
						else if ("content".equalsIgnoreCase(originalUri.getScheme())) {
							
							// A content Uri from the photos provider uses its last path segment as
							// the path, and other content Uris query the data column. A file Uri
							// uses its path directly, and any other scheme gives null.
							path = "com.google.android.apps.photos.content".equals(originalUri.getAuthority())
									? originalUri.getLastPathSegment()
									: MediaPathUtils.getDataColumn(context, originalUri, null, null);
						}
						
						else if ("file".equalsIgnoreCase(originalUri.getScheme())) {
							
							path = originalUri.getPath();
						}
						
						else {
							path = null;
						}
						
						DTLog.d("CHOOSE_PHOTO_KITKAT path=" + path);
						
						sendPhotoMessage(path);
						
					}
					
					catch (Exception e) {
						
						e.printStackTrace();
					}
				}
			}
				break;
				
			default:
				break;
		}
	}
	
	
	protected abstract void onSendBitmap(Bitmap bm);
	
	
	// Decodes the file at a reduced size and passes it to onSendBitmap. For example, at 3000x4000
	// the estimate is 48,000,000 bytes, 48,000,000/262144 = 183, and the square root truncates to
	// 13, so the image is decoded with inSampleSize 13. At 500x500 the estimate of 1,000,000 bytes
	// gives 3, whose root truncates to 1, and an estimate under 262144 bytes gives 0, which is
	// raised to 1.
	protected void sendPhotoMessage(String path) {
		
		Options op = new Options();
		/**计算图片的大小*/
		op.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, op);
		final int height = op.outHeight;
		final int width = op.outWidth;
		HashMap params = new HashMap();
		int size = ( width * height) << 2;
		/**按每像素 4 字节估算，与 256KB 相比得出面积比例*/
		int i = ( size / ( 0x400 << 8) );
		/**取开根值得原因是缩放比例是以长宽同时缩放的*/
		int scale = (int) Math.sqrt(i);
		if (scale == 0)
			scale = 1;

		params.put("width", width / scale);
		params.put("height", height / scale);
		
		params.put("small_height", 300);
		params.put("small_width", 300);
		params.put("percent", 0);
		params.put("uri", path);
		
		op.inSampleSize = scale == 0 ? 1 : scale;
		op.inJustDecodeBounds = false;
		
		Bitmap bm = BitmapFactory.decodeFile(path, op);
		onSendBitmap(bm);
	}
	
	// Resolves the Uri to a file path through ImageFileManager, then follows the path overload.
	protected void sendPhotoMessage(Uri uri) {
		
		String uriPath = ImageFileManager.getImagePath((Context)mActivityReference.get(), uri);
		sendPhotoMessage(uriPath);
	}
	
	// Stores a result code and an Intent; code in this class does not read them.
	public void setResult(int resultCode , Intent data)
	{
		mResultCode = resultCode;
		mData = data;
	}
	
	// Toggles between audio and text input. Only ImageButtons are accepted, because the icon and
	// background of the passed view are changed. From audio mode it restores the text box, the
	// voice icon and the keyboard and returns to text mode. From any other mode it closes what is
	// open, hides the text box, shows the record button with the keyboard icon and enters audio
	// mode.
	public void onSwitchAudioBtnClick(View view)
	{
		if (!(view instanceof ImageButton)) {
			
			Log.e("im", "!(view instanceof ImageButton)");
			return;
		}
		
		ImageButton switchAudioBtn = (ImageButton)view;
		
		if (this.mInputState == this.INPUT_STATE_AUDIO) 
		{
			this.mRecordBtn.setVisibility(View.GONE);
			this.mContentEditText.setVisibility(View.VISIBLE);

			if (mSendBtnVoiceImageResId > 0)
			{
				switchAudioBtn.setImageResource(mSendBtnVoiceImageResId);
			}
			
			else {
				
				switchAudioBtn.setImageDrawable(getResources().getDrawable(
						ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "drawable", 
							"im_chatting_setmode_voice_btn_normal")));
			}


			if (mSendBtnBackground >= 0) {
				
				switchAudioBtn.setBackgroundResource(mSendBtnBackground);
				
			}
			
			else {
				
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

					switchAudioBtn.setBackgroundDrawable(getResources().getDrawable(
							ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "drawable",
									"im_chatting_send_btn_bg")));

				} else {
					switchAudioBtn.setBackground(getResources().getDrawable(
							ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "drawable", "im_chatting_send_btn_bg")));
				}
			}

			mInputMethodManager.showSoftInput(mContentEditText, 0);
			mContentEditText.requestFocus();

			
			mInputState = INPUT_STATE_TEXT;
			return;
		}
		
		switch (mInputState)
		{
			case INPUT_STATE_NOTHING: {
				/*do noting*/
			}
				break;

			case INPUT_STATE_TEXT: {
				mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
			
			}
				break;

			case INPUT_STATE_FACE: {
				mEmotionManager.hide();
				mFooterView.setVisibility(View.GONE);
			}
				break;
				
			case INPUT_STATE_AUDIO: { /*do noting*/
				
				Log.e("im", "mInputState=INPUT_STATE_AUDIO");
			}
				break;

			case INPUT_STATE_PLUS:
				
				mFooterView.setVisibility(View.GONE);
				break;
			default:
				
				Log.e("im", "mInputState="+mInputState);
				break;
		}

		this.mContentEditText.setVisibility(View.GONE);

		this.mRecordBtn.setVisibility(View.VISIBLE);

		if (mSendBtnKeyboardImageResId > 0)
		{
			switchAudioBtn.setImageResource(mSendBtnKeyboardImageResId);
		}
		
		else {

			switchAudioBtn.setImageDrawable(getResources().getDrawable(
					ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "drawable",
							"im_chatting_setmode_keyboard_btn_normal")));
		}
		
		if (mSendBtnBackground >= 0) {
			
			switchAudioBtn.setBackgroundResource(mSendBtnBackground);
			
		}
		
		else {
			
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

				switchAudioBtn.setBackgroundDrawable(getResources().getDrawable(
						ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "drawable",
								"im_chatting_send_btn_bg")));

			} else {
				switchAudioBtn.setBackground(getResources().getDrawable(
						ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "drawable", "im_chatting_send_btn_bg")));
			}
		}

		mInputState = INPUT_STATE_AUDIO;
	}
	
	// Overrides View.getHandler to return this class's own ChatHandler on the activity's main
	// looper. It is built once, under a lock with a second null check inside, so concurrent first
	// calls create only one.
	public Handler getHandler()
	{
		if (mHandler == null) {
			
			synchronized (this) {
				
				if (mHandler == null) {
					
					mHandler = new ChatHandler(this, (Activity)mActivityReference.get(), ((Activity)mActivityReference.get()).getMainLooper());					
				}
			}
		}
		
		return mHandler;
	}
	
	// Holds the view and the activity weakly and drops a message once either has been collected;
	// otherwise it passes the message to processHandlerMessage on the looper's thread.
	public static final class ChatHandler extends Handler {
		
		private WeakReference chatViewReference;
		
		private WeakReference activityReference;
		
		public ChatHandler(BaseChatView view , Activity activity , Looper looper) {
			super(looper);
			
			chatViewReference = new WeakReference(view);
			activityReference = new WeakReference(activity);
		}
		
		@Override
		public final void handleMessage(Message msg) {
			if (activityReference.get() == null) {
				
				return;
			}

			if (chatViewReference.get() == null) {
				
				return;
			}
			
			((BaseChatView)chatViewReference.get()).processHandlerMessage(msg);
		}
	}
	
	// Only MSG_SEND_CLASSICAL_EMOTION is acted on here; other codes, including MSG_SEND_EMOTION,
	// are ignored unless a subclass overrides this method.
	public void processHandlerMessage(Message msg) {
		
		switch (msg.what) {
		case MSG_SEND_CLASSICAL_EMOTION:
			showNormalMsg((String) msg.obj);
			break;
		}
	}
	
	
	// Inserts a face text at the cursor as an image span. Any name starting with "[DEL]" instead
	// deletes one character backward, by sending a key-down and key-up delete pair to the text
	// box.
	protected void showNormalMsg(String faceName) {
		
		int position = mContentEditText.getSelectionStart();
		
		if (!mContentEditText.isFocused()) {

			mContentEditText.requestFocus();
		}

		mContentEditText.setCursorVisible(true);

		if (faceName.startsWith("[DEL]")) {

			KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN,
					KeyEvent.KEYCODE_DEL);
			KeyEvent event2 = new KeyEvent(KeyEvent.ACTION_UP,
					KeyEvent.KEYCODE_DEL);
			mContentEditText.onKeyDown(KeyEvent.KEYCODE_DEL, event);
			mContentEditText.onKeyUp(KeyEvent.KEYCODE_DEL, event2);
			mBuilder = null;

		} else {

			Editable et = mContentEditText.getEditableText();

			// A cursor inside the text (0 to length-1) inserts at that spot, while a cursor at the
			// end, or -1 with no selection, appends. For example, with "abc" and the cursor at 1,
			// the face text goes in at index 1 and the cursor ends at 1 plus its length.
			if (position >= 0 && position < et.length()) {

				// With no cached builder, the raw text is inserted and replace re-spans every face
				// text in the box, which also caches a new builder. With a cached builder, only
				// the new face gets a span, and nothing is inserted if its bitmap is not cached.
				if (mBuilder == null) {
					et.insert(position, faceName);

					mContentEditText
							.setText(replace(mContentEditText.getText()));
					mContentEditText.setSelection(position + faceName.length());

				} else {

					String imgUrl = (String) EmoticonLoader.getFaceTextToFileMap().get(faceName);

					Bitmap b = (Bitmap) EmoticonLoader.bitmapCache.get(imgUrl);

					if (b != null) {

						ImageSpan span = new ImageSpan((Context)mActivityReference.get(), b);
						mBuilder.insert(position, faceName);
						mBuilder.setSpan(span, position, position
								+ faceName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						mContentEditText.setText(mBuilder);
						mContentEditText.setSelection(position
								+ faceName.length());
					}
				}

			} else {

				// Appending needs the bitmap in EmoticonLoader.bitmapCache; without it nothing is
				// appended.
				String imgUrl = (String) EmoticonLoader.getFaceTextToFileMap().get(faceName);
				Bitmap b = (Bitmap) EmoticonLoader.bitmapCache.get(imgUrl);

				if (b != null) {

					ImageSpan span = new ImageSpan((Context)mActivityReference.get(), b);
					SpannableString ss = new SpannableString(faceName);
					ss.setSpan(span, 0, faceName.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					mContentEditText.append(ss);
					mBuilder = null;

				}
			}
		}

	}
	
	// Regex over all face texts, built on first use and then kept, so keys added to the map later
	// are not matched.
	protected Pattern pattern;
	
	// Span builder last placed into the text box. It is cleared on send, delete, append and when
	// the emoticon pager opens, which makes showNormalMsg rebuild spans from the plain text.
	protected SpannableStringBuilder mBuilder;

	// Builds an alternation of every face text except "[DEL]" entries, each quoted so that
	// brackets are literal: keys "[a]" and "[b]" give "(\Q[a]\E|\Q[b]\E)", with the trailing '|'
	// replaced by ')'. With no usable keys the '(' itself is replaced, giving ")", which
	// Pattern.compile rejects; replace then returns the text unchanged.
	protected Pattern buildPattern() {
		
		int len = EmoticonLoader.getFaceTextToFileMap().size();
		
		StringBuilder patternString = new StringBuilder(len * 3);

		patternString.append('(');
		
		Iterator itr = EmoticonLoader.getFaceTextToFileMap().keySet().iterator();
				
		while (itr.hasNext()) {
			
			String s = (String) itr.next();
			
			if (!s.startsWith("[DEL]")) {
				
				patternString.append(Pattern.quote(s));
				patternString.append('|');
			}
		}
		
		patternString.replace(patternString.length() - 1,
				patternString.length(), ")");
		
		return Pattern.compile(patternString.toString());
	}
	
	// Wraps the text in a new builder and spans each face text whose bitmap is cached; faces
	// without a cached bitmap stay plain text. Any exception returns the original text without
	// spans.
	protected CharSequence replace(CharSequence text) {
		
		try {
			
			mBuilder = new SpannableStringBuilder(text);

			if (pattern == null) {
				
				pattern = buildPattern();				
			}

			Matcher matcher = pattern.matcher(text);
						
			while (matcher.find()) {
								
				String faceName = matcher.group();
				String imgUrl = (String) EmoticonLoader.getFaceTextToFileMap().get(faceName);
				Bitmap b = (Bitmap) EmoticonLoader.bitmapCache.get(imgUrl);

				if (b != null) {
				
					ImageSpan span = new ImageSpan((Context)mActivityReference.get(), b);
					mBuilder.setSpan(span, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			
			return mBuilder;
			
		} catch (Exception e) {
		
			return text;
		}
	}
	
	// Returns the on-screen row for a visible position; otherwise the adapter builds a fresh view
	// with no view to reuse. For example, first visible 10 with 5 children covers 10 to 14, so
	// position 12 is child 2 and position 20 is built anew.
	protected View getViewByPosition(int position, ListView listView) {
		
		final int firstListItemPosition = listView.getFirstVisiblePosition();
	
		final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;
		
		if (position < firstListItemPosition || position > lastListItemPosition)
		{
			return listView.getAdapter().getView(position, null, listView);
		}
		
		else {
			
			final int childIndex = position - firstListItemPosition;
			return listView.getChildAt(childIndex);
		}
	}
	
	protected abstract void onUpdateScreenGif(int first , int last);
	
	// Passes the range straight to the subclass hook; the scroll listener calls it when scrolling
	// stops.
	protected void updataScreenGif(int first, int last)
	{
		onUpdateScreenGif(first, last);
	}
	
	// On detach it calls ImageFileManager.clearContext, the GIF loader's clearAll and
	// IMMyselfRecentContacts.clearUnreadChatMessage, then closes whatever the input mode shows.
	// The face case falls through into plus so the footer is hidden too, and mInputState itself is
	// left unchanged.
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		
		ImageFileManager.clearContext();
		
		mGifEmotionUtils.clearAll();
		
		IMMyselfRecentContacts.clearUnreadChatMessage();

		switch (mInputState) {
		case INPUT_STATE_TEXT:
			mInputMethodManager.hideSoftInputFromWindow(
					mContentEditText.getWindowToken(), 0);
			break;
			
		case INPUT_STATE_FACE:
			
			mEmotionManager.hide();
			
		case INPUT_STATE_PLUS: {
			mFooterView.setVisibility(View.GONE);
		}
			break;
			
		case INPUT_STATE_AUDIO: {
			
			mFooterView.setVisibility(View.GONE);
		}
			break;
			
		case INPUT_STATE_NOTHING: {
			
			//do nothing
		}
			break;
			
		default: /*do nothing*/
			break;
		}
	}
	
	protected abstract boolean onStartRecording();
	
	protected void addListeners()
	{
		// ACTION_DOWN on the list closes open input panels through mOnChatViewTouchListener;
		// returning false leaves normal list scrolling and clicks working.
		this.mListView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					
					if (mOnChatViewTouchListener != null) {
						
						mOnChatViewTouchListener.onChatViewTouch(v);
					}

					break;

				default:
					break;
				}
				
				return false;
			}
		});

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
				// Acts only when the state changes: the GIF loader gets the new mode, idle
				// refreshes GIFs for the last visible range, and touch-scroll cancels pending GIF
				// work. A fling changes only the mode.
				if (mScrollState != scrollState) {
					
					mScrollState = scrollState;
					mGifEmotionUtils.setMode(scrollState);
					
					if (mScrollState == SCROLL_STATE_IDLE) {
						
						updataScreenGif(mFirstVisibleItem, mLastVisibleItem);						
					}
					
					else if (mScrollState == SCROLL_STATE_TOUCH_SCROLL) {
						
						mGifEmotionUtils.cancelAll();						
					}
				}
			}
			
			@Override
			public void onScroll(AbsListView view, final int firstVisibleItem,
					final int visibleItemCount, final int totalItemCount) {
				
				mFirstVisibleItem = firstVisibleItem;
				// Last visible position: first 3 with 6 visible gives 3+6-1 = 8.
				mLastVisibleItem = firstVisibleItem + visibleItemCount - 1;
			}
		});
		
		// Touches on the record button are handled by RecordBtnTouchListener, with this view as
		// its callback.
		mRecordBtn.setOnTouchListener(new RecordBtnTouchListener(this));

		// In text mode the touch reaches the EditText as usual. From any other mode the touch is
		// consumed: the window switches to adjust-resize, the keyboard is forced up and the mode
		// becomes text, and the resulting shrink makes onMeasure hide any open footer. The switch
		// below only logs.
		this.mContentEditText.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if (mInputState == INPUT_STATE_TEXT) {
					return false;
				}
				
				switch (mInputState)
				{
					case INPUT_STATE_TEXT: {
						Log.e("im", "mInputState=INPUT_STATE_TEXT");
					}
						break;
						
					case INPUT_STATE_AUDIO: {

						Log.e("im", "mInputState=INPUT_STATE_AUDIO");
					}
						break;

					case INPUT_STATE_PLUS: {
					}
						break;

					case INPUT_STATE_NOTHING: { /*未做处理*/
					}
						break;
				}

				((Activity)mActivityReference.get()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				mInputMethodManager.showSoftInput(mContentEditText, InputMethodManager.SHOW_FORCED);

				mInputState = INPUT_STATE_TEXT;

				return true;
			}
		});
		
		mContentEditText.addTextChangedListener(new TextWatcher()
		{

			public void afterTextChanged(Editable s)
			{
			}

			public void beforeTextChanged(CharSequence s, int arg1, int arg2,
					int arg3)
			{
			}

			// Restyles the shared send/audio button on every text change. With text it becomes a
			// send button: custom or default background, custom image or none, a label defaulting
			// to "发送", a colour defaulting to opaque black, and a 15sp label size. When the box is
			// empty it returns to the voice icon and background, with no label.
			public void onTextChanged(CharSequence s, int arg1, int arg2,
					int arg3)
			{
				if (BaseChatView.this.mContentEditText.getText().length() > 0) {

					// 设置按钮背景
					if (mSendBtnTextBackgroundResId >= 0) {

						mSendOrAudioSwitchBtn.setBackgroundResource(mSendBtnTextBackgroundResId);
						
					}
					
					else {

						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

							mSendOrAudioSwitchBtn
									.setBackgroundDrawable(getResources().getDrawable(
											ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "drawable",
													"im_chatting_send_btn_bg")));

						} else {
							mSendOrAudioSwitchBtn.setBackground(getResources().getDrawable(
											ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "drawable",
													"im_chatting_send_btn_bg")));
						}
					}
					
					// 设置图片
					if (mSendBtnTextImageResId >= 0) {
						
						mSendOrAudioSwitchBtn.setImageResource(mSendBtnTextImageResId);
						
					}
					
					else {

						mSendOrAudioSwitchBtn.setImageDrawable(null);
					}
					
					// 设置文字
					if (mSendBtnText != null) {
						
						mSendOrAudioSwitchBtn.setText(mSendBtnText);
						

					}
					
					else {
						
						mSendOrAudioSwitchBtn.setText("发送");
					}
					
					// 设置按钮文字颜色
					if (mSendBtnTextColor != 0) {
						
						mSendOrAudioSwitchBtn.setColor(mSendBtnTextColor);
						
					}
					
					else {
						
						mSendOrAudioSwitchBtn.setColor(0xFF000000);
					}
					
					// 设置按钮文字尺寸
					mSendOrAudioSwitchBtn.setTextSize(sp2px((Context)mActivityReference.get(), 15));
					
				} else {
					if (mSendBtnVoiceImageResId > 0) {
						
						mSendOrAudioSwitchBtn.setImageResource(mSendBtnVoiceImageResId);
					}
					
					else {

						mSendOrAudioSwitchBtn.setImageDrawable(getResources().getDrawable(
								ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "drawable", "im_chatting_setmode_voice_btn_normal")));
					}
					
					if (mSendBtnBackground >= 0) {
						
						mSendOrAudioSwitchBtn.setBackgroundResource(mSendBtnBackground);

					}
					
					else {
						
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

							mSendOrAudioSwitchBtn.setBackgroundDrawable(getResources()
									.getDrawable(ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "drawable", "im_chatting_send_btn_bg")));

						} else {
							mSendOrAudioSwitchBtn.setBackground(getResources().getDrawable(
											ResourceIdHelper.getResourceId((Context)mActivityReference.get(), "drawable", "im_chatting_send_btn_bg")));
						}
					}
					
					mSendOrAudioSwitchBtn.setText("");
				}

				// Text changes outside text and face mode are only logged as a warning.
				if (mInputState == INPUT_STATE_TEXT
						|| mInputState == INPUT_STATE_FACE)
				{

				}

				else {

					Log.w("im", "mInputState != INPUT_STATE_TEXT && mInputState != INPUT_STATE_FACE ,  mInputState="+mInputState);
				}
			}
		});
	}

	// A recording error closes the voice record dialog.
	@Override
	public void onError(String error) {

		mVoiceRecordDialog.dismiss();
	}
	
	protected Activity getActivity()
	{
		return (Activity)mActivityReference.get();
	}

	// Back closes an open emoticon pager or plus menu and returns true, so the key is consumed. In
	// other modes, or for other keys, false is returned and the key is left to the caller.
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			switch (mInputState) {
			case INPUT_STATE_FACE:
				
				mEmotionManager.hide();
				mFooterView.setVisibility(View.GONE);

				mInputState = INPUT_STATE_NOTHING;
				
				return true;
				
			case INPUT_STATE_PLUS: {

				mInputState = INPUT_STATE_NOTHING;

				mFooterView.setVisibility(View.GONE);
				
				return true;
			}
			
			}
		}

		return false;
	}

	// Asks the adapter to recycle its bitmaps; the host must call this method, since nothing in
	// this class calls it.
	public void onDestroy() {
		
		if (mAdapter != null) {
			mAdapter.recycleBitmaps();
		}
	}
	
	// Converts sp to pixels using the scaled density, rounding by adding 0.5 before truncation.
	private int sp2px(Context context, float spValue) {
		
	    final float scale = context.getResources().getDisplayMetrics().scaledDensity;
	    return (int) (spValue * scale + 0.5f);
	}
	
	
}
