// Stands in for the chat SDK's MessageOptions: the stand-in chat server sends no pushes, so there
// is nothing to set.
package com.calroto.sdk.messaging;

public class MessageOptions {
}
