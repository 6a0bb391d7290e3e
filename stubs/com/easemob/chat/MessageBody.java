// Stand-in for the Easemob chat SDK's com.easemob.chat.MessageBody, replacing the SDK that no registry serves.
package com.easemob.chat;

/** Base of message bodies. */
public abstract class MessageBody {
}
