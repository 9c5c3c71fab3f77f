package uk.org.minerio.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * A host name is a DNS address only with no port or a port in range, as the decoder commands
 * take it before resolving the name.
 */
class IPAddressValidatorTest {

	@Test
	void aHostNameWithAnEmptyOrOutOfRangePortIsInvalid() {
		assertEquals(IPAddressValidator.ipFormat.INVALID, IPAddressValidator.validate("camhost:"));
		assertEquals(IPAddressValidator.ipFormat.INVALID, IPAddressValidator.validate("camhost:70000"));
		assertEquals(IPAddressValidator.ipFormat.DNS, IPAddressValidator.validate("camhost:8080"));
	}
}
