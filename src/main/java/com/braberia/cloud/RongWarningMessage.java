package com.braberia.cloud;

import io.rong.imlib.model.MessageContent;

/*
*       CUSTOM MESSAGE: the safety warning line of a chat (shown by WarningMessageProvider)
*/
public class RongWarningMessage extends MessageContent {
}
