/*
 * Holds the lists of combos and combo types, keeping the caller's lists when given and creating
 * empty ones for null arguments, so neither list is ever null; resultCode starts at -1.
 */
package com.calbevex.QQVoice.parsers;

import com.calbevex.QQVoice.entity.Combo;
import com.calbevex.QQVoice.entity.ComboType;

import java.util.ArrayList;

public class ComboParser {
	private int resultCode = -1;
	private ArrayList<ComboType> comboTypes;
	private ArrayList<Combo> combos;
	private ComboType combotype;
	private Combo combo;
	
	public ComboParser(ArrayList<Combo> _combos, ArrayList<ComboType> _comboTypes){
		if(_comboTypes != null){
			comboTypes = _comboTypes;
		}else{
			comboTypes = new ArrayList<ComboType>();
		}
		
		if(_combos == null){
			combos = new ArrayList<Combo>();
		}else{
			combos = _combos;
		}
	}
}
