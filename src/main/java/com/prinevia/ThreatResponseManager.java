package com.prinevia;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

/** Threat-response policy: the threat types (ThreatType values) that are kept from the user. */
public class ThreatResponseManager {
    public final Collection<Integer> blockList = new CopyOnWriteArraySet<>();
}
