/*
 * Shows one contact's name and phone numbers and lets the user call, call back, text an invite to,
 * edit, delete or create that contact. onCreate reads the mode, the local flag and an optional
 * number from the intent extras, picks or creates the Contact, then wires every button. Each
 * number is a NumberContainer row in numbersContainer, built from numberMap by
 * resetNumbersContainer; showInfo and the two edit methods only swap which views of those rows are
 * visible. Saving is handed to ThreadPoolManager as a SaveContactThread, which reports back
 * through callbackHandler, the same handler that Callbacker.startCallback receives.
 */
package com.calbevex.QQVoice.Contact;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calbevex.QQVoice.BaseActivity;
import com.calbevex.QQVoice.Common.Callbacker;
import com.calbevex.QQVoice.Common.ConfigUtil;
import com.calbevex.QQVoice.Common.CustomDialog;
import com.calbevex.QQVoice.Common.CustomDlgBuilder;
import com.calbevex.QQVoice.Common.Util;
import com.calbevex.QQVoice.Core.QQVoiceCore;
import com.calbevex.QQVoice.Phone.CallView;
import com.calbevex.QQVoice.R;
import com.calbevex.QQVoice.utils.Logger;
import com.calbevex.QQVoice.utils.ThreadPoolManager;

import java.util.ArrayList;
import java.util.Map;

public class ContactInfoView extends BaseActivity {
	private static final String TAG = "ContactInfoView";

	/**
	 * Message code that re-enables callback_btn; callbackHandler is passed to
	 * Callbacker.startCallback, and this is the only case here that turns the button back on.
	 */
	public static final int CALLBACK_END = 0;

	/**
	 * Display modes read from the "showMode" extra: DEFAULT views with an edit button, NEWCONTACT
	 * starts in edit mode and its right button saves, SHOWONLY hides the call buttons and ignores
	 * row taps, FROMRECORDVIEW shows the first of the current contacts.
	 */
	public static final int MODE_DEFAULT = 0;
	public static final int MODE_NEWCONTACT = 1;
	public static final int MODE_SHOWONLY = 2;
	public static final int MODE_FROMRECORDVIEW = 3;

	/**
	 * Message codes for SaveContactThread, kept apart from CALLBACK_END so callbackHandler can
	 * tell a finished save from a finished callback.
	 */
	private static final int ADD_CONTACT = 10;
	private static final int UPDATE_CONTACT = 20;

	/**
	 * Shared layout params for every number row: full width and 55 dp high, converted to pixels in
	 * onCreate.
	 */
	ViewGroup.LayoutParams lp = null;

	private int mode;
	/**
	 * Read from the "isLocal" extra with a default of true; only consulted when creating a new
	 * contact, to choose LocalContact or WebContact.
	 */
	private boolean isLocal;

	private Contact contact;

	/**
	 * Position in contacts of the contact shown in FROMRECORDVIEW mode; only switchContact
	 * advances it.
	 */
	private int curContactIndex;
	/**
	 * True while rows show their EditTexts; decides what a row tap, the left button and the right
	 * button do.
	 */
	private boolean isEdit;
	private Button leftTopButton;
	private Button rightTopButton;
	private Button callback_btn;
	private Button call_btn;
	private Button del_btn;
	private Button addnumber_btn;
	private TextView nameTV;
	private EditText nameET;

	private LinearLayout numbers_layout;
	private LinearLayout fournumber_layout;
	private LinearLayout callbuttonLayout;

	private RelativeLayout name_layout;
	private View.OnClickListener clickListener;

	/**
	 * Taken from contact.numbersMap, so clearing or refilling it changes the contact's own
	 * numbers.
	 */
	private Map<String, Contact.ContactNumber> numberMap;
	/**
	 * Rows currently on screen, in display order; rebuilt by resetNumbersContainer, replaced by
	 * eidtWebContact and appended to by addNumberContainer.
	 */
	private ArrayList<NumberContainer> numbersContainer;
	/**
	 * Snapshot of contact.getNumbers() taken in onCreate; the call, callback and share choosers
	 * list it in order, so a chooser's item index is also an index into this list.
	 */
	private ArrayList<String> numberArray;
	/**
	 * Built only for local contacts, as the item list of the number-type chooser.
	 */
	private String[] numberLabels;

	private ContactManager contactManager;
	/**
	 * The manager's current contact list; FROMRECORDVIEW cycles through it and the delete button
	 * removes from it.
	 */
	private ArrayList<Contact> contacts;
	/**
	 * Created along with the activity, so it handles messages on the main thread even when they
	 * are sent from the save task. ADD_CONTACT closes the screen; UPDATE_CONTACT rebuilds the rows
	 * from the saved numbers and returns to view mode.
	 */
	private Handler callbackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case CALLBACK_END:
				callback_btn.setEnabled(true);
				break;
			case ADD_CONTACT:
				hideCustomProgressDialog();
				finish();
				break;
			case UPDATE_CONTACT:
				hideCustomProgressDialog();
				// The rows are built from numberMap, so it is re-read from the contact before
				// resetNumbersContainer runs.
				numberMap = contact.numbersMap;
				isEdit = false;
				resetNumbersContainer();
				showInfo();
				break;
			}
		}
	};
	private RelativeLayout ll_message_inivte;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.contact_detail);
		super.onCreate(savedInstanceState);
		// Util.DipToPixels turns the 55 dp row height into pixels for this screen.
		lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				Util.DipToPixels(ContactInfoView.this, 55));

		// 触摸空白处时收起键盘
		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.contactinfo_layout);
		// Returning false leaves the touch unconsumed, so the layout's normal handling still runs
		// after the keyboard is hidden.
		mainLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Util.hideKeyboard(ContactInfoView.this, v);
				return false;
			}
		});

		Bundle bundle = getIntent().getExtras();
		// Only used for DEFAULT and SHOWONLY; the other two modes get their contact elsewhere.
		int contactIndex = bundle.getInt("contactIndex");

		isEdit = false;
		mode = bundle.getInt("showMode");
		isLocal = bundle.getBoolean("isLocal", true);
		contactManager = ContactManager.getInstance();
		contacts = contactManager.getCurContacts();

		numbersContainer = new ArrayList<NumberContainer>();
		leftTopButton = (Button) findViewById(R.id.left_button);
		rightTopButton = (Button) findViewById(R.id.right_button);
		del_btn = (Button) findViewById(R.id.del_button);

		String withNumber = bundle.getString("withNumber");

		name_layout = (RelativeLayout) findViewById(R.id.name_layout);
		numbers_layout = (LinearLayout) findViewById(R.id.numbers_layout);
		fournumber_layout = (LinearLayout) findViewById(R.id.fournumber_layout);
		callbuttonLayout = (LinearLayout) findViewById(R.id.callbutton_layout);

		// New contact: a local one prefills the number with type 2, whose label is looked up with
		// the same key in LocalContact.typeLabelMap; a web one prefills it as a mobile number.
		if (mode == ContactInfoView.MODE_NEWCONTACT) {
			if (isLocal) {
				((TextView) findViewById(R.id.top_title)).setText(getResources().getString(R.string.new_local_contact));
				contact= new LocalContact();
				int type = 2;
				if (withNumber != null && withNumber.length() > 0) {
					contact.addNumber(type, LocalContact.typeLabelMap.get(type),
							withNumber);
				}
			} else {
				((TextView) findViewById(R.id.top_title)).setText(getResources().getString(R.string.new_yunhua_contact));
				contact= new WebContact();
				int type = WebContact.NUMBERTYPE_MOBILE;
				if (withNumber != null && withNumber.length() > 0) {
					// The type value is passed as both the number type and its id.
					contact.setNumber(type,WebContact.typeLabelMap.get(type),withNumber,type);
				}
			}
			isEdit = true;
		} else {
			// FROMRECORDVIEW starts at index 0; with an empty list contact stays null and the
			// check below closes the screen.
			if (mode == MODE_FROMRECORDVIEW) {
				rightTopButton.setVisibility(View.GONE);
				if (!contacts.isEmpty()) {
					curContactIndex = 0;
					contact = contacts.get(0);
				}
			} else {
				contact = contactManager.getCurContact(contactIndex);
				if (mode != MODE_DEFAULT) {
					rightTopButton.setVisibility(View.GONE);
				}
			}
		}
		// Without a contact the screen is closed and the rest of the setup is skipped.
		if (contact == null) {
			Toast.makeText(this,R.string.contact_is_null,Toast.LENGTH_SHORT).show();
			finish();
		} else {
			numberMap = contact.numbersMap;
			numberArray = contact.getNumbers();
			nameTV = (TextView) findViewById(R.id.name_tv);
			nameTV.setText(contact.getName());
			nameET = (EditText) findViewById(R.id.name_et);
			nameET.setText(contact.getName());
			// Row tap: in edit mode it focuses the row's EditText; in view mode it dials the
			// trimmed number shown in the row, skipping empty ones.
			clickListener = new View.OnClickListener() {
				public void onClick(View v) {
					if (mode != ContactInfoView.MODE_SHOWONLY) {
						RelativeLayout layout = (RelativeLayout) v;
						if (isEdit) {
							EditText numberET = (EditText) layout
									.findViewById(R.id.number_et);
							Util.beginEdit(ContactInfoView.this, numberET);
						} else {
							TextView tv = (TextView) layout
									.findViewById(R.id.number_tv);
							String number = tv.getText().toString().trim();
							if (number.length() != 0) {
								// The "Callback" setting chooses a callback over a direct call;
								// callback_btn stays disabled until CALLBACK_END arrives.
								if(ConfigUtil.getBoolean("Callback",false)){
									callback_btn.setEnabled(false);
									Callbacker.startCallback(ContactInfoView.this,number,callbackHandler);
								} else {
									// A nonzero result from call means the call was not started
									// and an alert is shown; zero opens the outgoing call screen.
									if (QQVoiceCore.getInstance().call(number) != 0) {
										CustomDialog.showAlert(ContactInfoView.this, "呼叫失败", "抱歉，您的呼叫未成功发起，请稍后再试!", "确定", null, null, null);
									} else {
										CallView.showCallView(ContactInfoView.this,CallView.CALLTYPE_OUT,null,number);
									}
								}
							}
						}
					}
				}
				
			};
			if (contact.getType() == Contact.TYPE_LOCAL) {
				// The label array is indexed by the map's keys, so the keys must run from 0 to
				// size-1. The chooser's item index is later used directly as the type.
				numberLabels = new String[LocalContact.typeLabelMap.size()];
				for (int k : LocalContact.typeLabelMap.keySet()) {
					numberLabels[k] = LocalContact.typeLabelMap.get(k);
				}
			}
			
			addnumber_btn = (Button) findViewById(R.id.addnumber_button);
			// Shows the type labels; the chosen item index is used as the number type, a new empty
			// row flagged as new is appended, and editLocalContact redraws all rows including it.
			addnumber_btn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					AlertDialog.Builder b = new AlertDialog.Builder(
							ContactInfoView.this);
					b.setTitle("请选择号码类型：");

					b.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});

					b.setItems(numberLabels,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Only local contacts get a row here; web contacts edit four
									// fixed rows instead.
									if (contact.getType() == Contact.TYPE_LOCAL) {
										addNumberContainer(which,
												LocalContact.typeLabelMap
														.get(which), true);
										editLocalContact(false);
									}
								}
							});
					b.create().show();
				}
				
			});

			// Deletes at once, with no confirmation, from both the shown list and the manager,
			// then closes.
			del_btn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					contacts.remove(contact);
					contactManager.removeContact(contact);
					finish();
				}

			});

			call_btn = (Button) findViewById(R.id.call_button);
			call_btn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					callAction();
				}

			});

			callback_btn = (Button) findViewById(R.id.callback_button);
			callback_btn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// With no numbers the tap does nothing, so callback_btn is never disabled
					// without a callback started.
					int count = numberArray.size();
					if (count != 0) {
						callbackAction();
					}
				}

			});

			View.OnClickListener leftListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// While callback_btn is disabled a callback is pending. The top buttons and
					// the back key (onKeyDown) then do nothing until CALLBACK_END or the chooser's
					// cancel enables it again.
					if (callback_btn.isEnabled()) {
						// Leaving edit mode of an existing contact discards edits by rebuilding
						// the rows from numberMap; in every other case the screen closes.
						if (isEdit && mode != MODE_NEWCONTACT) {
							isEdit = false;
							resetNumbersContainer();
							showInfo();
						} else {
							finish();
						}
					}
				}
			};

			View.OnClickListener rightListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(callback_btn.isEnabled()){
						// New contact: save in the background and keep a progress dialog up until
						// ADD_CONTACT closes the screen. FROMRECORDVIEW moves to the next contact.
						// Otherwise the button toggles between starting and finishing an edit.
						if (mode == MODE_NEWCONTACT) {
							ThreadPoolManager.getInstance().addTask(
									new SaveContactThread(ADD_CONTACT));
							showCustomProgressDialog(
									getString(R.string.saving_contact));
						} else if (mode == MODE_FROMRECORDVIEW) {
							switchContact();
						} else {
							if (isEdit) {
								doneEdit();
							} else {
								beginEdit();
							}
						}
					}
				}
			};

			leftTopButton.setOnClickListener(leftListener);

			rightTopButton.setOnClickListener(rightListener);
			// Rows must exist before either display path runs; for a new contact they hold at most
			// the prefilled number.
			resetNumbersContainer();
			// New contacts open straight into editing: local ones with their rows, web ones with
			// the four fixed fields.
			if (mode == MODE_NEWCONTACT) {
				if (isLocal) {
					editLocalContact(false);
				} else {
					eidtWebContact();
				}
				isEdit = true;
			} else {
				showInfo();
			}
			
			ll_message_inivte = (RelativeLayout) findViewById(R.id.message_invite_layout);
			// The "new" badge stays visible until messageShareEvent sets the flag; any failure
			// here just leaves the badge hidden.
			try {
				boolean new_share = ConfigUtil.getBoolean("shareOfMessage",false);
				if (!new_share) {
					ll_message_inivte.findViewById(R.id.iv_more_newIcon)
							.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
			}
			
			ll_message_inivte.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					messageShareEvent();
				}
			});
		}
		
	}

	/**
	 * 发送短信
	 * 
	 * @param number
	 */
	public void messageShare(String number) {
		// ACTION_SENDTO with an smsto: URI opens a messaging app addressed to the number, with the
		// invite text as its body.
		Uri smsToUri = Uri.parse("smsto:" + number);
		Intent mIntent = new Intent(android.content.Intent.ACTION_SENDTO,
				smsToUri);

		mIntent.putExtra("sms_body", getResources()
				.getString(R.string.invite_words));
		// If no app can handle the intent, startActivity throws and a toast is shown instead.
		try {
			startActivity(mIntent);
		} catch (Exception e) {
			Toast.makeText(this, "没有发送短信功能", Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, keeping the screen open while a callback is
		// pending.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!callback_btn.isEnabled()) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Moves to the next contact and wraps around: with 3 contacts, index 2 becomes 3, and 3 % 3
	 * gives 0.
	 */
	private void switchContact() {
		curContactIndex++;
		curContactIndex %= contacts.size();
		contact = contacts.get(curContactIndex);
		resetNumbersContainer();
		showInfo();
	}

	/**
	 * Shows the given contact and redraws it in view mode.
	 */
	private void reloadData(Contact c) {
		contact = c;
		resetNumbersContainer();
		showInfo();
	}

	/**
	 * Local contacts edit their variable rows; web contacts edit the four fixed fields.
	 */
	private void beginEdit() {
		if (contact.getType() == Contact.TYPE_LOCAL) {
			editLocalContact(true);
		} else {
			eidtWebContact();
		}
	}

	/**
	 * Writes the edited name and rows back into the contact, then saves in the background;
	 * callbackHandler returns to view mode once UPDATE_CONTACT arrives.
	 */
	private void doneEdit() {
		String newName = nameET.getText().toString().trim();
		// An empty name is stored as a single space.
		if (newName == null || newName.length() == 0) {
			newName = " ";
		}
		contact.setName(newName);
		// Emptying the contact's map first means the loop below leaves only the numbers that the
		// rows still hold.
		numberMap.clear();
		for (NumberContainer nc : numbersContainer) {
			long id = nc.getID();
			int type = nc.getType();
			String label = nc.getLabel();
			String number = nc.getNumber().trim();
			// A row cleared by the user deletes that number by its id.
			if (number == null || number.length() == 0) {
				contact.removeNumber(id);
			} else {
				// New rows are added, then flagged as existing so a later save updates them rather
				// than adding them again.
				if (nc.isNew()) {
					contact.addNumber(type, label, number);
					nc.setNew(false);
				} else {
					contact.setNumber(type, label, number, id);
				}
			}
		}
		ThreadPoolManager.getInstance().addTask(
				new SaveContactThread(UPDATE_CONTACT));
		showCustomProgressDialog(getString(R.string.saving_contact));
	}

	private void cancelEdit() {
	}

	private void goBack() {
		finish();
	}

	/**
	 * Runs on the save task for a new contact. The index only advances when a row is kept: for
	 * rows [A, "", B], i=0 keeps A (i=1), i=1 removes the empty row so B moves to 1, then i=1
	 * keeps B and the loop ends with two rows.
	 */
	private synchronized void saveContact(boolean isNew) {
		String newName = nameET.getText().toString().trim();
		if (newName == null || newName.length() == 0) {
			newName = " ";
		}
		contact.setName(newName);
		// The rows hold every number, the prefilled one included, as edited.
		numberMap.clear();
		for (int i = 0; i < numbersContainer.size();) {
			NumberContainer nc = numbersContainer.get(i);
			int type = nc.getType();
			String label = nc.getLabel();
			String number = nc.getNumber().trim();
			if (number == null || number.length() == 0) {
				numbersContainer.remove(nc);
			} else {
				contact.setNumber(type, label, number, type);
				i++;
			}
		}
		// Stores the contact, then registers it with the manager.
		contact.add();
		contactManager.addContact(contact);
	}

	/**
	 * Shows the cursor and asks the input method to open the soft keyboard for the given field.
	 */
	public void beginEdit(EditText et) {
		et.setCursorVisible(true);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(et, 0);
	}

	/**
	 * Sends the invite to the only number directly, lets the user pick when there are several, and
	 * does nothing for a contact without numbers.
	 */
	public void messageShareEvent() {
		ConfigUtil.setBoolean("shareOfMessage", true); // 分享过后不再显示new图标
		int count = numberArray.size();
		if (count != 0) {
			if (count == 1) {
				messageShare(numberArray.get(0));
			} else {
				AlertDialog.Builder b = new AlertDialog.Builder(this);
				b.setTitle("请选择您要分享的号码：");

				b.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

				// Items keep numberArray's order, so the chosen index picks the same number back
				// out of numberArray.
				String[] numbers = new String[count];
				for (int i = 0; i < count; i++) {
					numbers[i] = numberArray.get(i);
				}
				b.setItems(numbers, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String number = numberArray.get(which);
						messageShare(number);
					}
				});
				b.create().show();
			}
		}

	}

	/**
	 * Calls the only number directly, or lets the user pick one when there are several; a contact
	 * with no numbers does nothing.
	 */
	private void callAction() {
		int count = numberArray.size();
		if (count != 0) {
			if (count == 1) {
				if (QQVoiceCore.getInstance().call(numberArray.get(0)) != 0) {
					CustomDialog.showAlert(ContactInfoView.this, "呼叫失败", "抱歉，您的呼叫未成功发起，请稍后再试!", "确定", null, null, null);
				} else {
					CallView.showCallView(ContactInfoView.this,CallView.CALLTYPE_OUT,null,numberArray.get(0));
				}
				
			} else {
				AlertDialog.Builder b = new AlertDialog.Builder(this);
				b.setTitle("请选择您要呼叫的号码：");

				b.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

				String[] numbers = new String[count];
				for (int i = 0; i < count; i++) {
					numbers[i] = numberArray.get(i);
				}
				b.setItems(numbers, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String number = numberArray.get(which);
						if (QQVoiceCore.getInstance().call(number) != 0) {
							CustomDialog.showAlert(ContactInfoView.this,
									"呼叫失败", "抱歉，您的呼叫未成功发起，请稍后再试!", "确定", null,
									null, null);
						} else {
							CallView.showCallView(ContactInfoView.this,CallView.CALLTYPE_OUT,null,number);
						}
					}
				});
				b.create().show();
			}
		}
	}

	/**
	 * Disables callback_btn before each callback starts; cancelling the chooser enables it again,
	 * otherwise it waits for CALLBACK_END.
	 */
	private void callbackAction() {
		int count = numberArray.size();
		if (count != 0) {
			if (count == 1) {
				callback_btn.setEnabled(false);
				Callbacker.startCallback(this, numberArray.get(0),callbackHandler);
			} else {
				AlertDialog.Builder b = new AlertDialog.Builder(this);
				b.setTitle("请选择您要呼叫的号码：");

				b.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								callback_btn.setEnabled(true);
								dialog.dismiss();
							}
						});

				String[] numbers = new String[count];
				for (int i = 0; i < count; i++) {
					numbers[i] = numberArray.get(i);
				}
				b.setItems(numbers, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String number = numberArray.get(which);
						callback_btn.setEnabled(false);
						Callbacker.startCallback(ContactInfoView.this,number,callbackHandler);
						dialog.dismiss();
					}
				});
				b.create().show();
			}
		}
	}

	/**
	 * Switches a web contact into editing with four fixed fields, filled from numberMap by
	 * matching each number's label text; numbers with any other label do not appear.
	 */
	private void eidtWebContact() {
		name_layout.setBackgroundDrawable(null);
		RelativeLayout mobileLayout = (RelativeLayout) findViewById(R.id.mobile_layout);
		RelativeLayout homeLayout = (RelativeLayout) findViewById(R.id.home_layout);
		RelativeLayout officeLayout = (RelativeLayout) findViewById(R.id.office_layout);
		RelativeLayout qqvoiceLayout = (RelativeLayout) findViewById(R.id.qqvoice_layout);

		EditText mobileET = (EditText) mobileLayout
				.findViewById(R.id.number_et);
		EditText homeET = (EditText) homeLayout.findViewById(R.id.number_et);
		EditText officeET = (EditText) officeLayout.findViewById(R.id.number_et);
		EditText qqvoiceET = (EditText) qqvoiceLayout
				.findViewById(R.id.number_et);
		for (Contact.ContactNumber cn : numberMap.values()) {
			Logger.i("CONTACT", "cn label:"+cn.getLabel() + "cn number:"+cn.getNumber());
			if (cn.getLabel().equals("移动电话")) {
				if(mobileET != null){
					mobileET.setText(cn.getNumber());	
				}
			} else if (cn.getLabel().equals("家庭电话")) {
				homeET.setText(cn.getNumber());
			}
			if (cn.getLabel().equals("办公电话")) {
				officeET.setText(cn.getNumber());
			}
			if (cn.getLabel().equals("云话号码")) {
				qqvoiceET.setText(cn.getNumber());
			}
		}
		callbuttonLayout.setVisibility(View.GONE);
		addnumber_btn.setVisibility(View.GONE);
		del_btn.setVisibility(View.GONE);
		isEdit = true;
		rightTopButton
				.setBackgroundResource(R.drawable.complete_button_selector);
		nameTV.setVisibility(View.GONE);
		nameET.setVisibility(View.VISIBLE);
		numbers_layout.setVisibility(View.GONE);
		fournumber_layout.setVisibility(View.VISIBLE);

		// The delete button is offered only when editing an existing contact.
		if (mode != MODE_NEWCONTACT) {
			del_btn.setVisibility(View.VISIBLE);
		}

		// The fixed ids 0 to 3 are what doneEdit later passes to setNumber and removeNumber for
		// these four rows.
		numbersContainer.clear();
		numbersContainer.add(new NumberContainer(
				WebContact.NUMBERTYPE_MOBILE, mobileLayout,false,0L));
		numbersContainer.add(new NumberContainer(
				WebContact.NUMBERTYPE_HOME, homeLayout,false,1L));
		numbersContainer.add(new NumberContainer(
				WebContact.NUMBERTYPE_OFFICE, officeLayout,false,2L));
		numbersContainer.add(new NumberContainer(
				WebContact.NUMBERTYPE_QQVOICE, qqvoiceLayout,false,3L));
	}

	/**
	 * Switches to edit mode by showing each row's EditText and hiding its TextView.
	 */
	private void editLocalContact(boolean isReset) {
		isEdit = true;
		callbuttonLayout.setVisibility(View.GONE);
		addnumber_btn.setVisibility(View.VISIBLE);
		del_btn.setVisibility(View.GONE);
		isEdit = true;
		rightTopButton
				.setBackgroundResource(R.drawable.complete_button_selector);
		nameTV.setVisibility(View.GONE);
		nameET.setVisibility(View.VISIBLE);
		numbers_layout.setVisibility(View.VISIBLE);
		fournumber_layout.setVisibility(View.GONE);
		if (mode != MODE_NEWCONTACT) {
			del_btn.setVisibility(View.VISIBLE);
		}
		// The same row views are re-added, and a view can have only one parent, so the old
		// children are removed first.
		numbers_layout.removeAllViews();
		int curPos = 0;
		for (NumberContainer nc : numbersContainer) {
			curPos++;
			RelativeLayout number_layout = nc.getLayout();
			number_layout.setLayoutParams(lp);
			TextView numberTV = (TextView) number_layout
					.findViewById(R.id.number_tv);
			
			EditText numberET = (EditText) number_layout
					.findViewById(R.id.number_et);
			numberTV.setVisibility(View.GONE);
			numberET.setVisibility(View.VISIBLE);
			numberET.requestFocus();
			numberET.setClickable(true);
			numberET.setText(nc.getNumber());
			number_layout.setOnClickListener(clickListener);
			numbers_layout.addView(number_layout);
		}
	}

	/**
	 * Switches to read-only display: each row's TextView shows the number it got when the row was
	 * built, so unsaved edits in the hidden EditTexts are not visible.
	 */
	private void showInfo() {
		isEdit = false;
		leftTopButton.setBackgroundResource(R.drawable.btn_back_selector);
		// Only DEFAULT mode gets the edit icon; the other modes hide the right button or have it
		// restyled elsewhere.
		if (mode == MODE_DEFAULT) {
			rightTopButton.setBackgroundResource(R.drawable.edit_selector);
		}
		nameET.setVisibility(View.GONE);
		nameTV.setVisibility(View.VISIBLE);
		nameET.setText(contact.getName());
		nameTV.setText(contact.getName());
		fournumber_layout.setVisibility(View.GONE);
		numbers_layout.setVisibility(View.VISIBLE);

		del_btn.setVisibility(View.GONE);
		addnumber_btn.setVisibility(View.GONE);

		numbers_layout.removeAllViews();

		int curPos = 0;
		for (NumberContainer nc : numbersContainer) {
			curPos++;
			RelativeLayout number_layout = nc.getLayout();
			number_layout.setLayoutParams(lp);
			TextView numberTV = (TextView) number_layout
					.findViewById(R.id.number_tv);
			numberTV.setVisibility(View.VISIBLE);
			EditText numberET = (EditText) number_layout
					.findViewById(R.id.number_et);
			numberET.setVisibility(View.GONE);
			number_layout.setOnClickListener(clickListener);
			numbers_layout.addView(number_layout);
		}

		// SHOWONLY never shows the call and callback buttons.
		if (mode == MODE_SHOWONLY) {
			callbuttonLayout.setVisibility(View.GONE);
		} else {
			callbuttonLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Inflates a fresh row with only its label set; its number starts empty and its id stays at
	 * the default -1.
	 */
	private void addNumberContainer(int type, String label, boolean isNew) {
		RelativeLayout number_layout = (RelativeLayout) LayoutInflater.from(
				this).inflate(R.layout.contact_number, null);
		number_layout.setLayoutParams(lp);
		TextView nameView = (TextView) number_layout.findViewById(R.id.type);
		nameView.setText(label);
		NumberContainer nc = new NumberContainer(type, number_layout, isNew);
		numbersContainer.add(nc);
	}

	/**
	 * Builds one row per non-empty number in numberMap, in the map's iteration order, setting both
	 * the shown TextView and the editable EditText to the stored number.
	 */
	private void resetNumbersContainer() {
		numbersContainer.clear();
		for (Contact.ContactNumber cn : numberMap.values()) {
			if (cn.getNumber() != null && cn.getNumber().length() != 0) {
				RelativeLayout number_layout = (RelativeLayout) LayoutInflater
						.from(this).inflate(R.layout.contact_number, null);
				TextView nameView = (TextView) number_layout
						.findViewById(R.id.type);
				nameView.setText(cn.getLabel());
				TextView numberTV = (TextView) number_layout
						.findViewById(R.id.number_tv);
				numberTV.setText(cn.getNumber());
				EditText numberET = (EditText) number_layout
						.findViewById(R.id.number_et);
				numberET.setText(cn.getNumber());
				NumberContainer nc = new NumberContainer(cn.getType(),
						number_layout, cn.getID());
				numbersContainer.add(nc);
			}
		}
	}

	/**
	 * Ties one on-screen row to its number type, its id in the contact and whether it is new; the
	 * label and number are read live from the row's views, not stored here.
	 */
	public class NumberContainer {
		private int type;
		private RelativeLayout layout;
		private boolean isNew = false;
		/**
		 * -1 marks a row built without an id.
		 */
		private long id = -1;

		public NumberContainer(int type, RelativeLayout layout) {
			this.type = type;
			this.layout = layout;
		}

		public NumberContainer(int type, RelativeLayout layout, long id) {
			this.type = type;
			this.layout = layout;
			this.id = id;
		}

		public NumberContainer(int type, RelativeLayout layout, boolean isNew) {
			this.type = type;
			this.layout = layout;
			this.isNew = isNew;
		}

		public NumberContainer(int type, RelativeLayout layout, boolean isNew,
				long id) {
			this.type = type;
			this.layout = layout;
			this.isNew = isNew;
			this.id = id;
		}

		public void setNew(boolean isNew) {
			this.isNew = isNew;
		}

		public boolean isNew() {
			return isNew;
		}

		public void setID(long id) {
			this.id = id;
		}

		public long getID() {
			return id;
		}

		public void setType(int type) {
			this.type = type;
		}

		public int getType() {
			return type;
		}

		/**
		 * Returns the text of the row's label view, as set from the number's label or the chooser.
		 */
		public String getLabel() {
			TextView labelTV = (TextView) layout.findViewById(R.id.type);
			return labelTV.getText().toString();
		}

		public void setNumber(String number) {
			EditText numberET = (EditText) layout.findViewById(R.id.number_et);
			numberET.setText(number);
			TextView numberTV = (TextView) layout.findViewById(R.id.number_tv);
			numberTV.setText(number);
		}

		/**
		 * Reads the EditText, so it returns the edited text even while the row is showing its
		 * TextView.
		 */
		public String getNumber() {
			EditText numberET = (EditText) layout.findViewById(R.id.number_et);
			return numberET.getText().toString();
		}

		public void setLayout(RelativeLayout layout) {
			this.layout = layout;
		}

		public RelativeLayout getLayout() {
			return layout;
		}
	}

	/**
	 * Task handed to ThreadPoolManager: does the save named by type, then posts that same code to
	 * callbackHandler so the UI work happens on the handler's thread.
	 */
	private class SaveContactThread extends Thread {
		int type;

		public SaveContactThread(int type) {
			this.type = type;
		}

		@Override
		public void run() {
			super.run();
			Message msg = callbackHandler.obtainMessage();
			switch (type) {
			case ADD_CONTACT:
				saveContact(true);
				msg.what = ADD_CONTACT;
				break;
			case UPDATE_CONTACT:
				// Updates the already-edited contact; doneEdit has copied the rows into it before
				// this task was queued.
				contact.update();
				msg.what = UPDATE_CONTACT;
				break;
			}
			callbackHandler.sendMessage(msg);
		}
	}

	/**
	 * Lets another screen start a new contact for a number: the dialog's top button opens this
	 * screen for a local contact and the bottom button for a web contact.
	 */
	public static void alertAddContact(Context ctx, String number) {
		LinearLayout twoButtonLayout = (LinearLayout) LayoutInflater.from(ctx)
				.inflate(R.layout.two_button, null);
		CustomDlgBuilder customBuilder = new CustomDlgBuilder(ctx);
		customBuilder.setTitle("请选择您要添加的联系人类型")
				.setContentView(twoButtonLayout)
				.setNegativeButton("取消", null);
		final CustomDialog dialog = customBuilder.create(true);
		// A touch outside the dialog does not close it; only the cancel button or a choice does.
		dialog.setCanceledOnTouchOutside(false);

		final Context fromCtx = ctx;
		final String withNumber = number;
		android.view.View.OnClickListener clickListener = new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int id = v.getId();
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("withNumber", withNumber);
				bundle.putInt("showMode", MODE_NEWCONTACT);
				// Any button other than the top one is treated as the web-contact choice.
				if (id == R.id.top_button) {
					bundle.putBoolean("isLocal", true);
				} else {
					bundle.putBoolean("isLocal", false);
				}
				intent.putExtras(bundle);
				intent.setClass(fromCtx, ContactInfoView.class);
				fromCtx.startActivity(intent);
				dialog.dismiss();
			}
		};
		Button localButton = (Button) twoButtonLayout
				.findViewById(R.id.top_button);
		Button webButton = (Button) twoButtonLayout
				.findViewById(R.id.bottom_button);

		localButton.setOnClickListener(clickListener);
		webButton.setOnClickListener(clickListener);

		dialog.show();
	}
}
