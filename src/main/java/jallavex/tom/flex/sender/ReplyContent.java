package jallavex.tom.flex.sender;

import java.util.Arrays;

/**
 * Content of a reply, compared by its bytes, so equal replies can be counted towards a quorum.
 */
public class ReplyContent {

    /** Bytes of the reply. */
    protected final byte[] content;

    public ReplyContent(byte[] content) {
        this.content = content;
    }

    public byte[] getContent() {
        return content;
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof ReplyContent && Arrays.equals(content, ((ReplyContent) object).content);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(content);
    }
}
