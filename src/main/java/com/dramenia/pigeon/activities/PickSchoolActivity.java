/*
 * A concrete activity that adds nothing to PickSchoolBaseActivity.
 */
package com.dramenia.pigeon.activities;

public class PickSchoolActivity extends PickSchoolBaseActivity{
}
