package org.zaldeto.model.solaris.solaris10;

import java.io.Serializable;

/**
 * One fs entry of a zone's configuration; ZoneInfo only keeps a list of them.
 */
public class FsAttribute implements Serializable {
}
