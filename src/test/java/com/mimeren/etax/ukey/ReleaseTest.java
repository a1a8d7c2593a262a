package com.mimeren.etax.ukey;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * comFree and destroyCom. destroyCom leaves GdctUkey unusable, so this class runs in its own JVM.
 */
class ReleaseTest {
	@Test
	void comFreeAndDestroyCom(@TempDir Path folder) throws IOException {
		TestKey.plug(folder);
		GdctUkey.connect(GdctUkey.ConnectMode_3G, "user", "secret", 30);
		GdctUkey.comFree();
		assertEquals(GdctUkey.ConnectState_Unconnected, GdctUkey.getConnectState());
		GdctUkey.destroyCom();
		assertThrows(NullPointerException.class, GdctUkey::getImei);
	}
}
