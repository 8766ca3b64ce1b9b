/*
 * Declares an empty public final class with no declared members.
 */
package com.belvifen.whatsappstatuts.Utils;

public final class DeviceHelper$$ExternalSyntheticBackport0 {
}
