/*
 * Records one header that could not be read: its position, kind, declared size, a reason text and
 * a terminal flag, all fixed at construction.
 */
package extractor;

import com.github.junrar.rarfile.UnrarHeadertype;

public final class BrokenHeader {
  public final long position;
  public final UnrarHeadertype headerType;
  public final int declaredSize;
  public final String reason;
  public final boolean terminal;

  public BrokenHeader(
      long position,
      UnrarHeadertype headerType,
      int declaredSize,
      String reason,
      boolean terminal
  ) {
    this.position = position;
    this.headerType = headerType;
    this.declaredSize = declaredSize;
    this.reason = reason;
    this.terminal = terminal;
  }

  @Override
  public final String toString() {
    // Fields appear in a fixed order with reason last and single-quoted; a null reason prints as
    // null.
    final StringBuilder sb = new StringBuilder("BrokenHeader{");
    sb.append("position=").append(this.position);
    sb.append(", headerType=").append(this.headerType);
    sb.append(", declaredSize=").append(this.declaredSize);
    sb.append(", terminal=").append(this.terminal);
    sb.append(", reason='").append(this.reason).append('\'');
    sb.append('}');
    return sb.toString();
  }
}
