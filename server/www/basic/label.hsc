<span class="label" id="{{id}}">{{text}}</span>
