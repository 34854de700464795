// Stand-in for RongCloud IM (imkit model.ProviderTag): names the message type a message template
// shows, and how the conversation view frames it.
package io.rong.imkit.model;

import io.rong.imlib.model.MessageContent;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ProviderTag {
    Class<? extends MessageContent> messageContent();

    boolean showReadState() default false;

    boolean showProgress() default true;

    boolean showWarning() default true;

    /** When false, the sender's name (the portrait) is not shown beside the message. */
    boolean showPortrait() default true;

    boolean centerInHorizontal() default false;
}
