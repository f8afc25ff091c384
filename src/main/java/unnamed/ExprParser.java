package unnamed;

public final class ExprParser {
    public ScriptRunner owner;
    IntStack operandStack = new IntStack(20); // operand stack
    IntStack operatorStack = new IntStack(20); // operator stack

    final String operators = new String("><=&|!()#");
    final byte[][] precedenceTable = new byte[][] {
            new byte[] {
                    62, 62, 62, 62, 62, 60,
                    60, 62, 62
            }, new byte[] {
                    62, 62, 62, 62, 62, 60,
                    60, 62, 62
            }, new byte[] {
                    60, 60, 62, 60, 60, 60,
                    60, 62, 62
            }, new byte[] {
                    60, 60, 62, 62, 62, 60,
                    60, 62, 62
            }, new byte[] {
                    60, 60, 62, 62, 62, 60,
                    60, 62, 62
            }, new byte[] {
                    62, 62, 62, 62, 62, 62,
                    60, 62, 62
            }, new byte[] {
                    60, 60, 60, 60, 60, 60,
                    60, 61, 69
            }, new byte[] {
                    62, 62, 62, 62, 62, 62,
                    69, 62, 62
            }, new byte[] {
                    60, 60, 60, 60, 60, 60,
                    60, 69, 61
            }
    };
    String input;
    int position;
    int capacity;

    public ExprParser() {
    }

    public ExprParser(ScriptRunner owner) {
        this.owner = owner;
    }
}
