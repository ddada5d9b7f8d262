package ru.zenrenix.taxophone.provider.startup;

final class OnCompleteAction implements io.reactivex.c.a_2 {

    private final io.reactivex.i.a_2 subject;

    private OnCompleteAction(io.reactivex.i.a_2 subject) {
        this.subject = subject;
    }

    /**
     * Running this action calls e_() on the subject passed to create. The subject is not checked
     * for null.
     */
    static io.reactivex.c.a_2 create(io.reactivex.i.a_2 subject){
        return new OnCompleteAction(subject);
    }

    @Override
    public void a(){
        subject.e_();
    }
}
