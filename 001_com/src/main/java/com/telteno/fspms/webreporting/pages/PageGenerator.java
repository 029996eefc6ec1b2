package com.telteno.fspms.webreporting.pages;

import org.apache.cocoon.generation.FileGenerator;
import org.apache.excalibur.source.SourceValidity;

/**
 * A simple subclass of the FileGenerator whose cache validity is a DBValidity.
 */
public class PageGenerator extends FileGenerator
{
	public SourceValidity getValidity() {
		// A new validity object is built on every call; DBValidity decides whether a cached page
		// is reused.
		return new DBValidity();
	}
}
