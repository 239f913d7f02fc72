package app.host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import app.host.base.MachineNames;

class HostNameResolverTest {

	@Test
	void namesAreThoseTheMachineReports() {
		final HostNameResolver host = MachineNames.created(HostNameResolver::new);
		assertEquals(MachineNames.report("hostname"), host.getHostName());
		assertEquals(MachineNames.report("hostname -f"), host.canonicalHostName(1, (short) 1, (char) 1));
		assertEquals(MachineNames.resolvConfDomain(), host.getDomain((char) 1, 1, 1));
	}
}
