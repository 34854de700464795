// Stand-in for RongCloud IM (message.PublicServiceMultiRichContentMessage): a public service account's multi-card.
package io.rong.message;

import io.rong.imlib.model.MessageContent;

public class PublicServiceMultiRichContentMessage extends MessageContent {
}
