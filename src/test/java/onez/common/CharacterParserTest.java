package onez.common;

import static org.junit.Assert.*;

import org.junit.Test;

public class CharacterParserTest {
	@Test
	public void hanziBecomeLowercaseToneless_firstReadingOthersKept() {
		assertEquals("zhangsan", CharacterParser.getSelling("张三"));
		assertEquals("Tomli4hao!", CharacterParser.getSelling("Tom李4号!"));
		assertEquals("nv", CharacterParser.getSelling("女"));
		assertEquals("zhongxing", CharacterParser.getSelling("重行"));
		assertEquals("a😀，b", CharacterParser.getSelling("a😀，b"));
		assertEquals("", CharacterParser.getSelling(""));
	}
}
