/**
 * Holds one parsed rule: a condition with its counter and compare value, an action code and up to
 * three arguments. arg3 stays 0 unless the seven-argument constructor is used.
 */
class FHRule
{
  public int condition;
  public int counter;
  public int compare;
  public int action; 
  public int arg1;
  public int arg2;
  public int arg3;

  public FHRule(int cond, int cnt, int cmp, int a, int a1, int a2)
  {
    condition = cond;
    counter = cnt;
    compare = cmp;
    action = a;
    arg1 = a1;
    arg2 = a2;
  }

  public FHRule(int cond, int cnt, int cmp, int a, int a1, int a2, int a3)
  {
    condition = cond;
    counter = cnt;
    compare = cmp;
    action = a;
    arg1 = a1;
    arg2 = a2;
    arg3 = a3;
  }

}
