/*
 * Mirrors one contact from the Android address book and keeps it in step with the ContactsContract
 * provider. An instance built from a Contacts cursor fills itself through loadInfo. Edits made in
 * memory are written back through add, update, remove and removeNumber, which use the contact id
 * held in cid. Two static loaders scan the whole Phone table once and merge its rows by contact id
 * into LocalContact objects. They then mark ContactManager ready and broadcast CONTACT_COMPLETE.
 * Numbers are normalized by stripping dashes, spaces and plus signs.
 */
package com.calbevex.QQVoice.Contact;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.calbevex.QQVoice.Common.Util;
import com.calbevex.QQVoice.QQVoiceApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LocalContact extends Contact {
    private static final String[] PROJECTION_PHONENUMBER_CONTACT = new String[]{
            ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.LABEL};
    /**
     * Keys are Phone.TYPE codes. Code 0 is TYPE_CUSTOM, but lookups never use it: a type-0 row
     * takes its label from its own LABEL column instead. A type missing from this map gives a null
     * label.
     */
    public static final Map<Integer, String> typeLabelMap = new HashMap<Integer, String>() {
        // Needed because the anonymous HashMap subclass is Serializable.
        private static final long serialVersionUID = 1L;

        {
            put(0, "自定义号码");
            put(19, "助理号码");
            put(8, "回拨号码");
            put(9, "车载电话");
            put(10, "公司总机");
            put(5, "住宅传真");
            put(4, "单位传真");
            put(1, "住宅号码");
            put(11, "ISDN");
            put(12, "总机");
            put(20, "彩信号码");
            put(2, "手机号码");
            put(7, "其它号码");
            put(13, "其它传真");
            put(6, "寻呼机");
            put(14, "无线号码");
            put(15, "电报");
            put(16, "TTY TDD");
            put(3, "单位号码");
            put(17, "单位手机");
            put(18, "单位寻呼机");
        }
    };
    /**
     * Used by every read and write method; the no-arg constructor takes it from the application
     * context.
     */
    private ContentResolver contentResolver;
    /**
     * Set only by the two-argument constructor and read only by loadInfo, so loadInfo needs an
     * instance built that way.
     */
    private Cursor cursor;

    public LocalContact() {
        type = Contact.TYPE_LOCAL;
        this.contentResolver = QQVoiceApp.getInstance().getAppContext().getContentResolver();
    }

    /**
     * The cursor must already be positioned on a Contacts row; it is neither moved nor closed
     * here, so the caller keeps ownership of it.
     */
    public LocalContact(ContentResolver contentResolver, Cursor cursor) {
        super();
        type = Contact.TYPE_LOCAL;
        this.contentResolver = contentResolver;
        this.cursor = cursor;
    }


    /**
     * Reads id and display name from the current cursor row, then queries every Phone row of that
     * contact and passes each usable number to setNumber. The id is concatenated into the
     * selection rather than bound as an argument.
     */
    public void loadInfo() {
        cid = cursor.getString(cursor
                .getColumnIndex(ContactsContract.Contacts._ID));
        name = cursor
                .getString(cursor
                        .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        // Get all phone numbers.
        Cursor phones = contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = "
                        + cid, null, null);
        if (phones != null) {
            while (phones.moveToNext()) {
                long numberID = phones
                        .getLong(phones
                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                int numberType = phones
                        .getInt(phones
                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                String numberLabel;
                // Custom-typed numbers carry their own label; when it is empty, a fixed fallback
                // label is used.
                if (numberType == 0) {
                    numberLabel = phones
                            .getString(phones
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                    if (numberLabel == null || numberLabel.length() == 0) {
                        numberLabel = "自定义类型";
                    }
                } else {
                    numberLabel = typeLabelMap.get(numberType);
                }
                String phoneNumber = phones
                        .getString(phones
                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                if (phoneNumber != null && phoneNumber.length() > 0) {
                    // Example: "+1 555-0100" becomes "+15550100" and then "15550100" once the plus
                    // is dropped.
                    phoneNumber = phoneNumber.replace("-", "").replace(" ", "");
                    if (phoneNumber.contains("+")) {
                        phoneNumber = phoneNumber.replace("+", "");
                    }
                    // A value made only of separators, such as "--", ends up empty here and is
                    // skipped.
                    if (phoneNumber.length() > 0) {
                        setNumber(numberType, numberLabel, phoneNumber, numberID);
                    }
                }
            }
            // Only the per-contact phone cursor is closed; the outer contact cursor stays with the
            // caller.
            phones.close();
        }
    }

    @Override
    public void remove() {
        // Because the query filters on _ID, at most one row matches, so at most one delete of the
        // aggregate contact with this id is applied. Batch errors are swallowed.
        Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID},
                ContactsContract.Contacts._ID + "=?", new String[]{cid}, null);
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        if (cursor.moveToFirst()) {
            do {
                // cid must hold a decimal long, or parseLong throws NumberFormatException.
                long Id = Long.parseLong(cid);
                ops.add(ContentProviderOperation.newDelete(
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Id)).build());
                try {
                    contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
                } catch (Exception e) {
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    @Override
    public void removeNumber(long id) {
        Cursor tmpCursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + "=?", new String[]{cid}, null);
        tmpCursor.moveToFirst();
        tmpCursor.getString(tmpCursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
        tmpCursor.close();
        // All three conditions must match, so only a phone-type Data row of this contact with the
        // given row id is deleted.
        contentResolver.delete(
                ContactsContract.Data.CONTENT_URI,
                ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data._ID + "=?",
                new String[]{cid, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, String.valueOf(id)});
        // Breaking right after remove stops the keySet loop from advancing over a modified map,
        // which would throw ConcurrentModificationException. Only the first entry with this id is
        // dropped.
        for (String k : numbersMap.keySet()) {
            if (numbersMap.get(k).getID() == id) {
                numbersMap.remove(k);
                break;
            }
        }
    }

    /**
     * First writes the name and every existing number in one batch, then inserts new numbers one
     * at a time. Those new rows go into the raw contact found through the contact's first Data
     * row.
     */
    @Override
    public void update() {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // The contact needs at least one Data row; on an empty cursor, moveToFirst fails and
        // getString throws.
        Cursor tmpCursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + "=?", new String[]{cid}, null);
        tmpCursor.moveToFirst();
        String rawID = tmpCursor.getString(tmpCursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
        tmpCursor.close();

        // The batch runs in order, so the old name rows are deleted before the new one is
        // inserted. Reversed, the delete would also remove the fresh row.
        ops.add(ContentProviderOperation
                .newDelete(ContactsContract.Data.CONTENT_URI)
                .withSelection(
                        ContactsContract.Data.RAW_CONTACT_ID + "=? AND "
                                + ContactsContract.Data.MIMETYPE + " = ?",
                        new String[]{rawID,
                                StructuredName.CONTENT_ITEM_TYPE}).build());
        ops.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawID)
                .withValue(
                        ContactsContract.Data.MIMETYPE,
                        StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, name)
                .build());
        // Update number if exist.
        ArrayList<ContactNumber> newNumbers = new ArrayList<ContactNumber>();
        // Numbers that are not new become an update or a delete keyed by their Data _ID. New ones
        // are flagged not-new and held back until after the batch.
        Iterator<ContactNumber> iterator = numbersMap.values().iterator();
        while (iterator.hasNext()) {
            ContactNumber contactNumber = iterator.next();
            boolean isNew = contactNumber.isNew();
            if (isNew) {
                contactNumber.setNew(false);
                newNumbers.add(contactNumber);
            } else {
                long id = contactNumber.getID();
                String number = contactNumber.getNumber();
                // Clearing a number's text is how a caller deletes an existing number through
                // update.
                if (number == null || number.length() == 0) {
                    ops.add(ContentProviderOperation
                            .newDelete(ContactsContract.Data.CONTENT_URI)
                            .withSelection(
                                    ContactsContract.Data.CONTACT_ID + "=? AND "
                                            + ContactsContract.Data.MIMETYPE + " = ? AND "
                                            + ContactsContract.Data._ID + "=?",
                                    new String[]{
                                            cid,
                                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                                            String.valueOf(id)}).build());

                } else {
                    // Only the NUMBER column is written, so type or label edits on an existing
                    // number do not reach the provider here.
                    ops.add(ContentProviderOperation
                            .newUpdate(ContactsContract.Data.CONTENT_URI)
                            .withSelection(
                                    ContactsContract.Data.CONTACT_ID + "=? AND "
                                            + ContactsContract.Data.MIMETYPE + " = ? AND "
                                            + ContactsContract.Data._ID + "=?",
                                    new String[]{
                                            cid,
                                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                                            String.valueOf(id)})
                            .withValue(
                                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                                    number).build());
                }
            }
        }
        // An exception from the batch is swallowed, and the new-number inserts below still run.
        try {
            contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
        }
        // Insert new number.
        ContentValues values = new ContentValues();
        // Each number is inserted separately so that the returned URI yields the new row id. That
        // id is stored through setID so later update or removeNumber calls can target the row.
        iterator = newNumbers.iterator();
        while (iterator.hasNext()) {
            ContactNumber contactNumber = iterator.next();
            String number = contactNumber.getNumber();
            int type = contactNumber.getType();
            String label = contactNumber.getLabel();
            // The same ContentValues is reused, so it is cleared on each pass to keep keys from
            // the previous number out.
            values.clear();
            values.put(Data.RAW_CONTACT_ID, rawID);
            values.put(
                    Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            values.put(
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    number);
            values.put(ContactsContract.CommonDataKinds.Phone.TYPE,
                    type);
            values.put(ContactsContract.CommonDataKinds.Phone.LABEL,
                    label);

            Uri numUri = contentResolver.insert(
                    ContactsContract.Data.CONTENT_URI, values);
            long numId = ContentUris.parseId(numUri);
            contactNumber.setID(numId);
        }
    }

    /**
     * Creates an empty raw contact, adds a name row when name is non-empty, and reads back the
     * aggregate id into cid. It then inserts every number and records its row id. A null insert
     * result makes the whole method do nothing.
     */
    @Override
    public void add() {
        ContentValues values = new ContentValues();
        Uri rawContactUri = contentResolver.insert(RawContacts.CONTENT_URI,
                values);
        if (rawContactUri != null) {
            long rawContactId = ContentUris.parseId(rawContactUri);
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            // name must be non-null here, since equals is called on it.
            if (!name.equals("")) {
                ops.add(ContentProviderOperation
                        .newInsert(
                                ContactsContract.Data.CONTENT_URI)
                        .withValue(
                                ContactsContract.Data.RAW_CONTACT_ID,
                                rawContactId)
                        .withValue(
                                ContactsContract.Data.MIMETYPE,
                                StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(StructuredName.DISPLAY_NAME,
                                name).build());
            }
            try {
                contentResolver.applyBatch(
                        ContactsContract.AUTHORITY, ops);
            } catch (Exception e) {
                // On batch failure the method returns before cid and the numbers are set, but the
                // raw contact created above remains.
                return;
            }
            // The aggregate contact id is assigned by the provider and read back from the new raw
            // contact, which exists whether or not a name row was written.
            Cursor tmpCursor = contentResolver
                    .query(RawContacts.CONTENT_URI,
                            null,
                            RawContacts._ID
                                    + "=?",
                            new String[]{String
                                    .valueOf(rawContactId)}, null);
            tmpCursor.moveToFirst();
            cid = tmpCursor
                    .getString(tmpCursor
                            .getColumnIndex(RawContacts.CONTACT_ID));
            tmpCursor.close();

            ContentValues numberValues = new ContentValues();
            // Every entry in numbersMap is inserted, whatever its isNew flag, because the contact
            // is brand new in the provider.
            for (ContactNumber contactNumber : numbersMap.values()) {
                String number = contactNumber.getNumber();
                int type = contactNumber.getType();
                String label = contactNumber.getLabel();
                numberValues.clear();
                numberValues.put(Data.RAW_CONTACT_ID,
                        rawContactId);
                numberValues.put(
                        Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                numberValues.put(
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        number);
                numberValues.put(
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        type);
                numberValues.put(
                        ContactsContract.CommonDataKinds.Phone.LABEL,
                        label);
                Uri numUri = contentResolver.insert(
                        ContactsContract.Data.CONTENT_URI,
                        numberValues);
                long numId = ContentUris.parseId(numUri);
                contactNumber.setID(numId);
            }
        }
    }


    /**
     * Load all local contacts, grouped by the first letter of the name.
     *
     * @param contacts receives all contacts in letter order.
     * @param map      receives the contacts per letter.
     * @return always true.
     */
    public static boolean loadContacts(ArrayList<Contact> contacts, HashMap<String, ArrayList<Contact>> map) {
        // With a null map a local one is used, so grouping still works but the caller receives
        // only the flat list.
        if (map == null) {
            map = new HashMap<String, ArrayList<Contact>>();
        }
        // Every bucket is replaced with an empty list, which discards anything the caller's map
        // held for those keys.
        for (String letter : ContactManager.letters) {
            map.put(letter, new ArrayList<Contact>());
        }
        String[] phoneNumberProjection = new String[]{
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.LABEL,
                ContactsContract.CommonDataKinds.Phone._ID};
        Cursor phonecursor = QQVoiceApp
                .getInstance()
                .getAppContext()
                .getContentResolver()
                .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        phoneNumberProjection, null, null, null);
        // Each Phone row is one number, so a contact with several numbers appears on several rows.
        // These rows are merged by finding the contact already placed in its bucket.
        while (phonecursor.moveToNext()) {
            boolean isExist = false;
            LocalContact localContact = new LocalContact();

            String cid = phonecursor.getString(0);
            String number = phonecursor.getString(1);
            String name = phonecursor.getString(2);
            int numberType = phonecursor.getInt(3);
            long numberID = phonecursor.getLong(5);
            String pinyin = "";
            // The first character of the Util.getPinYin result picks the bucket. Unnamed contacts
            // keep an empty string and go to "#".
            if (name != null && !name.equals("")) {
                pinyin = Util.getPinYin(name)
                        .substring(0, 1);
            }
            String lable;
            if (numberType == 0) {
                lable = phonecursor.getString(4);
                if (lable == null || lable.length() == 0) {
                    lable = "自定义类型";
                }
            } else {
                lable = typeLabelMap.get(numberType);
            }

            ArrayList<Contact> temp = new ArrayList<Contact>();
            if (name != null && !name.equals("")) {
                // A first character that Util.isLetter rejects sends the contact to the "#"
                // bucket; letters are upper-cased to match the bucket keys.
                if (!Util.isLetter(pinyin)) {
                    temp = map.get("#");
                } else {
                    temp = map.get(pinyin.toUpperCase());
                }
            } else {
                temp = map.get("#");
            }
            // Linear search within one bucket, so each row costs time in proportion to that
            // bucket's size.
            for (Contact c : temp) {
                if (c.getID().equals(cid)) {
                    // The cast holds because these buckets are filled only with LocalContact
                    // objects created in this loop.
                    localContact = (LocalContact) c;
                    isExist = true;
                    break;
                }
            }
            // Same normalization as loadInfo; a number that ends up empty is not added, but its
            // contact is still placed below.
            if (number != null && number.length() > 0) {
                number = number.replace("-", "").replace(" ", "");
                if (number.contains("+")) {
                    number = number.replace("+", "");
                }
                if (number.length() > 0) {
                    localContact.setNumber(numberType, lable, number, numberID);
                }
            }
            // Id and name are taken only from the contact's first row; later rows only add
            // numbers.
            if (!isExist) {
                localContact.setID(cid);
                localContact.setName(name);
                if (name != null && !name.equals("")) {
                    if (!Util.isLetter(pinyin)) {
                        map.get("#").add(localContact);
                    } else {
                        map.get(pinyin.toUpperCase()).add(localContact);
                    }
                } else {
                    map.get("#").add(localContact);
                }
            }
        }
        phonecursor.close();
        // Flattens the buckets in ContactManager.letters order. Within a bucket, contacts keep the
        // order of the cursor rows.
        for (String key : ContactManager.letters) {
            ArrayList<Contact> subList = map.get(key);
            if (subList != null) {
                contacts.addAll(subList);
            }
        }

        // The completion flag is set before the broadcast, so receivers that check it see true.
        ContactManager.getInstance().localReady(true, true);
        Intent loadContactIntent = new Intent();
        ContactManager.isContactLoadComplete = true;
        loadContactIntent.setAction(ContactManager.CONTACT_COMPLETE);
        QQVoiceApp.getInstance().sendBroadcast(loadContactIntent);
        return true;
    }

    /**
     * Builds one LocalContact per contact id and stores its full pinyin name, then sorts
     * everything with ContactManager.contactComparator. Rows whose normalized number is empty are
     * skipped, so contacts without any usable number are left out.
     */
    public static boolean loadSortedContacts(ArrayList<Contact> sortedContacts) {
        Map<String, LocalContact> contactsMap = new HashMap<String, LocalContact>();

        String[] phoneNumberProjection = new String[]{
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.LABEL,
                ContactsContract.CommonDataKinds.Phone._ID};
        Cursor phonecursor = QQVoiceApp
                .getInstance()
                .getAppContext()
                .getContentResolver()
                .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        phoneNumberProjection, null, null, null);
        // A null cursor gives no contacts, but the ready call and the broadcast still happen.
        if (phonecursor != null) {
            try {
                while (phonecursor.moveToNext()) {
                    String cid = phonecursor.getString(0);
                    String number = phonecursor.getString(1);
                    String name = phonecursor.getString(2);
                    int numberType = phonecursor.getInt(3);
                    long numberID = phonecursor.getLong(5);
                    if (!TextUtils.isEmpty(number)) {
                        // Example: "+1 555-0100" becomes "15550100"; the plus is dropped
                        // unconditionally, which gives the same result as the contains check used
                        // elsewhere.
                        number = number.replace("-", "").replace(" ", "").replace("+", "");
                        if (!TextUtils.isEmpty(number)) {
                            if (TextUtils.isEmpty(name)) {
                                // An unnamed contact is shown by its first number, e.g. "5550100",
                                // and that number is also used for its pinyin.
                                name = number;
                            }
                            String lable;
                            if (numberType == 0) {
                                lable = phonecursor.getString(4);
                                if (lable == null || lable.length() == 0) {
                                    lable = "自定义类型";
                                }
                            } else {
                                lable = typeLabelMap.get(numberType);
                            }
                            // Later rows of a known contact only add a number; the name and pinyin
                            // come from the first usable row.
                            if (contactsMap.containsKey(cid)) {
                                LocalContact localContact = contactsMap.get(cid);
                                localContact.setNumber(numberType, lable, number, numberID);
                            } else {
                                LocalContact localContact = new LocalContact();
                                localContact.setID(cid);
                                localContact.setName(name);
                                String namePinyin = Util.getPinYin(name);
                                localContact.setNamePinyin(namePinyin);
                                localContact.setNumber(numberType, lable, number, numberID);
                                contactsMap.put(cid, localContact);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception ends the scan early; contacts gathered so far are still added and
                // sorted.
                e.printStackTrace();
            } finally {
                phonecursor.close();
            }
        }
        // HashMap values come out in no fixed order, so the sort below sets the final order. The
        // list is not cleared first, so existing entries are sorted together with the new ones.
        sortedContacts.addAll(contactsMap.values());
        Collections.sort(sortedContacts, ContactManager.contactComparator);

        ContactManager.getInstance().localReady(true, true);
        Intent loadContactIntent = new Intent();
        ContactManager.isContactLoadComplete = true;
        loadContactIntent.setAction(ContactManager.CONTACT_COMPLETE);
        QQVoiceApp.getInstance().sendBroadcast(loadContactIntent);
        return true;
    }


}
