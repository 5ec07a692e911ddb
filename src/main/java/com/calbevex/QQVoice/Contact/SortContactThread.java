/*
 * Thread subclass that holds a list of contacts passed in when it is constructed.
 */
package com.calbevex.QQVoice.Contact;

import java.util.ArrayList;

public class SortContactThread extends Thread {
    ArrayList<Contact> arraylist;

    public SortContactThread(ArrayList<Contact> arraylist) {
        this.arraylist = arraylist;
    }

    @Override
    public void run() {
        super.run();
    }
}
