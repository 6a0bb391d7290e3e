/*
 * Adds nothing of its own, so its behaviour comes entirely from PickClassBaseActivity.
 */
package com.dramenia.pigeon.activities;

public class PickClassActivity extends PickClassBaseActivity {

}
