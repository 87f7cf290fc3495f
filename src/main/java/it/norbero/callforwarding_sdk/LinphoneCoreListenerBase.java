package it.norbero.callforwarding_sdk;

import org.linphone.core.CoreListener;

/**
 * A core listener that does nothing: subclasses override the callbacks they need.
 */
public class LinphoneCoreListenerBase implements CoreListener {
}
