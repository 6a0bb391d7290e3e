/*
 * Parent invitation by mobile number, inheriting all InviteByMobileActivity behaviour unchanged.
 */
package com.dramenia.pigeon.activities;

public class InviteParentByMobileActivity extends InviteByMobileActivity {

}
