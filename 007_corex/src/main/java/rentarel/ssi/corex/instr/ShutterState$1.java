package rentarel.ssi.corex.instr;

/*synthetic*/ class ShutterState$1 {
}
