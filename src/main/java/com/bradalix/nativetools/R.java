package com.bradalix.nativetools;

public final class R {
}
