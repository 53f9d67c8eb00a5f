package org.dmfs.utils;

import org.junit.Assert;
import org.junit.Test;

public class StringUtilsTest {

	@Test
	public void test() {
		Assert.fail("Noch nicht implementiert");
	}

}
