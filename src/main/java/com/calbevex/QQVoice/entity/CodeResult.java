/*
 * Adds nothing to the base result; ParseCodeResult fills its result code.
 */
package com.calbevex.QQVoice.entity;

import com.calbevex.QQVoice.BaseResult;

public class CodeResult extends BaseResult {
}
