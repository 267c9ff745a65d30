package app.parser;

import org.xmlpull.v1.XmlPullParser;

/** Appends the parser position description and a suffix to a builder. */
public final class XmlPositionFormatter {

  public static String appendParserPosition(
      XmlPullParser parser, StringBuilder builder, String suffix) {
    String positionDescription = parser.getPositionDescription();
    builder.append(positionDescription).append(suffix);
    return builder.toString();
  }
}
