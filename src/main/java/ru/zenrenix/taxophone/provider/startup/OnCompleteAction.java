package ru.zenrenix.taxophone.provider.startup;

final class OnCompleteAction implements io.reactivex.functions.Action {

    private final io.reactivex.subjects.BehaviorSubject subject;

    private OnCompleteAction(io.reactivex.subjects.BehaviorSubject subject) {
        this.subject = subject;
    }

    /**
     * Running this action calls onComplete() on the subject passed to create. The subject is not checked
     * for null.
     */
    static io.reactivex.functions.Action create(io.reactivex.subjects.BehaviorSubject subject){
        return new OnCompleteAction(subject);
    }

    @Override
    public void run(){
        subject.onComplete();
    }
}
